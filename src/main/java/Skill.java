/*
 * Handles three jobs: level-based stats, costs and text for one skill; name, description, stat and
 * price lookups driven by numeric item codes; and sound playback through a MIDP Player. For a
 * skill, the int constructor picks a type, and setStats recomputes the derived values from the
 * level. learn later advances the level and calls setStats again. Item codes fall into bands:
 * 1-100 potions, 101-200 weapons, 201-300 armour, 301-400 boots, 401-500 and 501 and up. Within
 * each equipment band, five consecutive codes share one base item at ranks 0-4. The String
 * constructor builds the Player and VolumeControl that the playback methods share.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public class Skill implements PlayerListener {
public int type;
public int level=0;
public int maxLevel;
public int damage=0;
public int range=0;
public int duration=0;
public int dropChance=0;
public int manaCost;
public int baseValue;
public int minRank=0;
public int prereqPoints=0;
public int extraPower=0;





public Skill (int skilltype) {
type=skilltype;

switch (type) {
case 1: //雷击
    setStats(1, 8, 15, 1);
// Assigned after setStats, so it replaces the damage setStats just computed for this level until
// the next setStats call recomputes it.
damage=10;
break;
case 2:
    setStats(0, 5, 22, 4);
damage=8;
break;
case 3:
   	setStats(0, 6, 20, 6);
damage=10;
range=48;
break;
case 4: //召唤
   setStats(0, 5, 1, 1);
break;
case 5: //魔幻烈焰
   	setStats(0, 5, 18, 5);
damage=15;
break;
case 6: //冰封极光
  setStats(0, 5, 18, 5);
damage=15;
break;
case 7: //天使祝福
  setStats(0, 5, 0, 10);
break;
}
}


public String getName() {
String name = null;
switch (type) {
case 1:
name = "雷霆一击";
break;
case 2:
name = "地狱毒咒";
break;
case 3:
name = "毁灭风暴";
break;
case 4:
name = "唤灵";
break;
case 5:
name = "魔幻烈焰";
break;
case 6:
name = "冰封极光";
break;
case 7:
name = "天使祝福";
break;
}
return name;
}

public void setStats(int setLevel, int setMaxLevel, int setManaCost, int setBaseValue) {
level = setLevel;
maxLevel = setMaxLevel;
manaCost = setManaCost;
baseValue = setBaseValue;

// Types not listed, such as 4, keep their previous damage, duration and dropChance values.
switch (type) {
case 1:
damage = 20 * level;
break;
case 2:
duration=60;
damage = 8 * level;
break;
case 3:
damage = 15 * level;
break;
case 5:
damage = 15* level;
break;
case 6:
damage = 15* level;
break;
case 7:
// Example: level 2 gives a drop chance of 5.
dropChance=level*2+1;
break;
}
}

public int getPrereqLevel() {
int prereq=-1;
int tempLevel=level;
// At or above maxLevel the formula uses the previous level, so a maxed skill reports the last
// step's requirement. Example: type 3, baseValue 6, level 6, maxLevel 6 gives 5*8+6=46.
if (level>=maxLevel)
    tempLevel=level-1;

if (level==0)
prereq= baseValue;
else if (level<=maxLevel)
    switch (type) {
    case 1:
    prereq = tempLevel*6+baseValue;
    break;
    case 2:
    prereq = tempLevel*6+baseValue;
    break;
    case 3:
    prereq = tempLevel*8+baseValue;
    break;
    case 4:
    prereq = tempLevel*10+baseValue;
    break;
    case 5:
    prereq = tempLevel*5+baseValue;
    break;
    case 6:
    prereq = tempLevel*5+baseValue;
    break;
    case 7:
    prereq = tempLevel*10+baseValue;
    break;
    }
// Stays -1 only when level exceeds maxLevel.
return prereq;
}




public int getCost() {
int cost=1;
switch (type) {
case 1:
// Example: level 6 gives 4+12+1=17, because the level/6 term adds one point every six levels.
cost = 4+level*2+(level/6);
break;
case 2:
cost = 5+level*5;
break;
case 3:
cost = 8+level*2;
break;
case 4:
cost = 0;
break;
case 5:
cost = 7+level*3;
break;
case 6:
cost = 7+level*3;
break;
case 7:
cost = 9+level*6;
break;
}
return cost;
}

public String getDescription() {
int bonusLevel;
String desc="";
int drop=dropChance;
switch (type) {
case 1:
desc="使攻击附加 "+damage+" 点伤害";
break;
case 2:
desc="每秒内造成 "+damage+"点 持续伤害,持续"+"6"+"秒";
break;
case 3:
desc="对周围敌人造成 "+damage+"点 伤害.";
break;
case 4:
if (level==0)
    bonusLevel=1;
    else
bonusLevel=level;
desc="可召唤"+10*bonusLevel+"级以下怪物\n不能通过技能点提升等级";
break;
case 5:
if (level==0)
    bonusLevel=1;
    else
bonusLevel=level;
desc="造成"+damage+"点伤害，对冰系怪物伤害+"+20*bonusLevel+"点";
break;
case 6:
if (level==0)
    bonusLevel=1;
    else
bonusLevel=level;
desc="造成"+damage+"点伤害，对火系怪物伤害+"+20*bonusLevel+"点";
break;
case 7:
if (drop == 0) {
    drop=5; }
desc="增加"+drop+"％掉宝机率";
break;
}

// The next-level requirement and cost are appended only while the skill can still be raised.
if (level<maxLevel)
    desc+=" 学习下级技能需要 "+getPrereqLevel()+" 级,"+getCost()+"技能点";

return desc+"\n";




}
public boolean learn (BattleSprite learner) {
// All three conditions must hold. The cost is read at the current level both here and in the
// deduction, because level only increments afterwards.
if ((learner.level>=getPrereqLevel())&&(learner.skillPoints>=getCost())&&(level<maxLevel)) {
            learner.skillPoints-=getCost();
            level=level+1;
            // Recomputes damage, duration or dropChance from the new level.
            setStats(level, maxLevel, manaCost, baseValue);
            return true;
//return true if learned...
}
else return false;
}




public String getItemName(int type) {
int temp=0;
String[] typeName= null;
if (type>500) {
    typeName=new String[]{"召唤石", "技能石", "魔幻水晶", "牛角", "闽丹", "灵翼蛇皮", "血猩皮", "神圣之石"};
    // Special and material codes map one code to one name, with no rank.
    temp=type-501;
    }
else if (type>400) {
    typeName=new String[]{"魔幻石", "圣火珠", "圣冰珠", "抗火珠", "抗冰珠", "圣电石", "圣光石", "生命石", "怒气石"};
    temp=type-401;
    }


else if (type>300) {
    typeName=new String[]{"布鞋", "皮靴", "蜥蜴靴", "犀牛靴", "黑金靴", "帝王靴", "无痕靴", "星月靴", "传说靴", "神兽靴"};
    // Example: code 322 gives (322-301)/5=4, the fifth boot name.
    temp=(type-301)/5;
    }
else if (type>200) {
    typeName=new String[]{"布衫", "皮衣", "蜥蜴甲", "犀牛甲", "黑金甲", "帝王凯", "无痕甲", "星月甲", "传说甲", "神兽凯"};
    temp=(type-201)/5;
    }
else if (type>100) {
    typeName=new String[]{"木剑", "铁剑",  "青铜剑", "名剑", "断肠剑", "帝王剑", "无痕剑", "星月剑", "传说剑", "神兽剑"};
    temp=(type-101)/5;
    }
else if (type>0) {
    temp=type-1;
    // The array covers only codes 1 to 5.
    typeName=new String[]{"小", "中", "大", "超大", "巨型"};
    return typeName[temp]+"药水";
    }
else
    return "";

if ((type>100)&&(type<=400)) {

    // Example: code 123 gives (23-1)%5=2, so the name gets a "+2" suffix. Code 106 gives rank 0
    // and no suffix.
    int rank=(type%100-1)%5;

    if (rank>0)
    return typeName[temp]+"+"+String.valueOf(rank);
    }
return typeName[temp];

}






public String getItemDescription(int type) {

String[] typeName = null;
int plusRank=0;
int temp;
String desc="";
if (type>500) {
    typeName=new String[]{"召唤怪物的神石", "拿回给王婆可以学习召唤技能", "通往神圣大地的钥匙", "长老需要的药材", "长老需要的药材", "灵翼蛇的皮", "血猩人的皮", "拿回给水晶部落导师可以提炼出神圣之剑"};
    temp=type-501;
    desc=typeName[temp];
    }
else if (type>400) {
    typeName=new String[]{"升级武器、装备等级", "提升武器的火攻击", "提升武器的冰攻击", "提升防具的抗火防御", "提升防具的抗冰防御", "提高闪避机率1%", "提高致命一击机率1%", "增加生命值2%", "增加怒气回复值1"};
    temp=type-401;
    desc=typeName[temp];
    }

else if (type>300) {
    typeName=new String[]{"布制鞋，防御力低，胜在轻便", "皮制鞋，穿着舒适，轻微减少伤害", "蜥蜴皮做的靴，防御力加强", "犀牛皮做的靴，韧性强", "由黑金铸造，防御力大大提升", "帝王之靴，有上百年历史", "来历不明，轻便但防御高", "吸收了日月精华，产生于大自然的靴", "传说中的神靴，凝聚了大地灵气", "前魔幻大陆守护者的靴，蕴藏神圣力量"};
    temp=(type-301)/5;
    desc=typeName[temp];
    // Defense and required level come from the same code, so an item's rank raises both.
    desc+="\n  防御: "+getDefense(type);
    desc+="\n  需要等级: "+this.getRequiredLevel(type);
    }
else if (type>200) {
    typeName=new String[]{"布制衣服，防御力低，胜在轻便", "皮制衣服，穿着舒适，轻微减少伤害", "蜥蜴皮做的铠甲，防御力加强", "犀牛皮做的铠甲，韧性强", "由黑金铸造，防御力大大提升", "帝王之凯，有上百年历史", "来历不明，坚硬无比", "吸收了日月精华，产生于大自然的铠甲", "传说中的神甲，凝聚了大地灵气", "前魔幻大陆守护者的铠甲，蕴藏神圣力量"};
    temp=(type-201)/5;
    desc=typeName[temp];
    desc+="\n  防御: "+getDefense(type);
    desc+="\n  需要等级: "+this.getRequiredLevel(type);
    }
else if (type>100) {
    typeName=new String[]{"训练用的剑，攻击力弱，但灵活", "魔幻大陆上最普及的初级武器", "由青铜铸造，体形较笨重", "名剑庄的绝世宝剑，锋利无比", "断肠破肚，削铁如泥", "帝王之剑，有上百年历史", "杀人于无形，攻击力强大", "吸收了日月精华，产生于大自然的剑", "传说中的神剑，凝聚了大地灵气", "前魔幻大陆守护者的武器，蕴藏神圣力量"};
    temp=(type-101)/5;
    desc=typeName[temp];
    desc+="\n攻击: "+getMinAttack(type)+"-"+getMaxAttack(type);
    desc+="\n  需要等级: "+this.getRequiredLevel(type);
    }
else if (type>0) {
    typeName=new String[]{"15秒内恢复75点生命", "15秒内恢复125点生命", "15秒内恢复175点生命", "15秒内恢复225点生命", "15秒内恢复275点生命"};
    temp=type-1;
    desc=typeName[temp];
    }

if (type>100&&type<=400) {
    plusRank=(type%100-1)%5;
    if (plusRank>0)
    desc+="  \n经过 "+plusRank+" 次强化";

    }

if ((type<400) && (type>500))
desc+="\n";
return desc;
}

public String getStatDescription(int[] stat) {
String desc="";
// Names come in pairs. An odd or even value in stat[1] or stat[2] chooses one name of a pair.
String[] names={"冰攻击", "火攻击", "抗冰攻击", "抗火攻击", "躲避率:", "致命一击:", "增加生命:", "怒气回复:"};
// The percentage comes from the high 16 bits of stat[0]. Example: a high half of 103 gives
// ((103-1)%5)*5=10%.
if (stat[1]!=0)
    desc+=names[stat[1]%2]+(((stat[0]>>16)-1)%5)*5+"%\n";
if (stat[2]!=0)
    desc+=names[(stat[2]%2)+2]+(((stat[0]>>16)-1)%5)*2+"%\n";
if (stat[3]!=0)
    desc+=names[4]+stat[3]+"%\n";
if (stat[4]!=0)
    desc+=names[5]+stat[4]+"%\n";
// Shown doubled. A stored value of 3 prints as 6%.
if (stat[5]!=0)
    desc+=names[6]+(stat[5]*2)+"%\n";
if (stat[6]!=0)
    desc+=names[7]+stat[6]+"\n";
return desc;
}
public int getMinAttack(int type) {
// Example: code 110 gives a minimum attack of 12 and a maximum of 24.
return type-100+2;
}

public int getMaxAttack(int type) {
return (type-100+2)*2;
}

public int getDefense(int type) {
// Example: code 215 gives 45 defense, and code 310 gives 20.
if (type<300)
   return (type-200)*3;
else return (type-300)*2;
}
public int getPrice(int type) {
// Integer division. Example: code 101 gives 1015/3=338.
return (5+type*10)/3;
}

public int getSellPrice(int type) {
return getValue(type)/3;
}



public int getValue(int type) {
int value=0;
if (type> 400)
    value=30;
else   if (type> 300)
    value=(type-300)*7*3;
else   if (type> 200)
    value=(type-200)*7*3;
else if (type> 100)
    value=(type-100)*6*3;
else if (type>0)
    value=12+((type-1)*12+12)*(type-1)/2;
return value;
}
public int getRequiredLevel(int type) {
// Example: code 117 gives 1+((17-1)/5)*5=16, so every five codes the requirement rises by five
// levels.
return 1+(((type%100)-1)/5)*5;
}


/**
 * Null when construction failed or after release. The playback methods that touch it check for
 * null first.
 */
public Player pl;
public VolumeControl vol;
/**
 * Kept so that start can reapply the level each time playback begins.
 */
public int volume;
/**
 * When true, playerUpdate rewinds and restarts the clip at end of media.
 */
public boolean loop=false;



  // Sound playback: loads the resource into a prefetched player
  public Skill(String resource, String contentType)
  { InputStream in = null;
    try {

      volume=100;

      in = getClass().getResourceAsStream(resource);
      // The player is prefetched before the VolumeControl is requested, so the control belongs to
      // a ready player. If either step throws, pl is left null.
      pl = Manager.createPlayer(in, contentType);
      pl.addPlayerListener(this);
      pl.prefetch();
      vol = (VolumeControl)pl.getControl("VolumeControl");
      in.close();
      in = null;
      System.gc();
    } catch(IOException e) {
      e.printStackTrace();
      pl = null;
      System.gc();

    } catch(MediaException e) {
      e.printStackTrace();
      pl = null;
      System.gc();
    } finally {
      // in is still set only when a step above threw before the stream was closed.
      try { if(in != null) in.close(); } catch(IOException e) { e.printStackTrace(); }
    }
  }

  public void stop()
  { try { if(pl != null && pl.getState() == pl.STARTED) pl.stop(); } catch(MediaException e) { e.printStackTrace(); }
  }

  public void start()
  { try {
      if ((pl != null) && (pl.getState() == pl.PREFETCHED)) {
        // A finished clip sits at its end, so it is rewound to play again from the start.
        if (pl.getMediaTime() >= pl.getDuration())
          pl.setMediaTime(0);
        setVolume(volume);
        pl.start(); }
    } catch(MediaException e) { e.printStackTrace(); }
  }

  public void release()
  { try { if(pl != null) {
          // The checks run in sequence and each reads the state left by the previous step: a
          // started player is stopped, then deallocated, then closed.
          if(pl.getState() == pl.STARTED) pl.stop();
          if(pl.getState() == pl.PREFETCHED) pl.deallocate();
          if(pl.getState() == pl.REALIZED) pl.close(); }
    } catch(MediaException e) { e.printStackTrace(); }
    pl = null;
    System.gc();
  }

  public void setVolume(int vol)
  { this.vol.setLevel(vol); this.volume = vol;
  }

  public int getVolume()
  { return(vol.getLevel());
  }

  public void setMute(boolean mute)
  { vol.setMute(mute);
  }

  public boolean isMuted()
  { return(vol.isMuted());
  }

  public void playerUpdate(Player pl, String event, Object ei)
  { try {
	// Only the end-of-media event restarts playback, and only when loop is set. Any exception from
	// the restart is printed and dropped.
	if (event.equals("endOfMedia") && loop) {
      pl.setMediaTime(0); pl.start(); }
    } catch(Exception ex) { ex.printStackTrace(); }
  }
}
