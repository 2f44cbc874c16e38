/*
 * Immutable value holder for one boss stone, read by BossStoneItem and passed on to
 * BossStoneHandler.applyStone. Every field is public and final, set once by the constructors.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.item;

/**
 * Boss 术式石共通配置: immutable, 持有对应 boss 的强化数值与标识。
 */
public class BossStoneSpec {
    /**
     * Also selects the tooltip text in BossStoneItem, so it must equal one of that class's switch
     * cases to get specific text.
     */
    public final String key;
    /**
     * Compared with == against the player's active technique id in BossStoneItem.isEligible.
     */
    public final double techniqueId;
    public final double hp;
    public final double armor;
    public final int strengthAmp;
    public final float damageBonus;
    public final boolean superMeteor;
    /** true = 吃下时不改变力量 */
    public final boolean strengthUnchanged;

    public BossStoneSpec(String key, double techniqueId, double hp, double armor,
                         int strengthAmp, float damageBonus, boolean superMeteor) {
        // The seven-argument form delegates here with strengthUnchanged set to false.
        this(key, techniqueId, hp, armor, strengthAmp, damageBonus, superMeteor, false);
    }

    public BossStoneSpec(String key, double techniqueId, double hp, double armor,
                         int strengthAmp, float damageBonus, boolean superMeteor,
                         boolean strengthUnchanged) {
        this.key = key;
        this.techniqueId = techniqueId;
        this.hp = hp;
        this.armor = armor;
        this.strengthAmp = strengthAmp;
        this.damageBonus = damageBonus;
        this.superMeteor = superMeteor;
        this.strengthUnchanged = strengthUnchanged;
    }
}
