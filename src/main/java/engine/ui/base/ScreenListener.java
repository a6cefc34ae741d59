package engine.ui.base;

/**
 * A part of the game screen that holds resources of its own.
 */
public interface ScreenListener {
    /**
     * 释放系统资源
     */
    void release();
}
