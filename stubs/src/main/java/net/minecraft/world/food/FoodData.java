// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData: a player's food level, saturation and exhaustion.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    /** getFoodLevel */
    public int m_38702_() { return foodLevel; }

    /** setFoodLevel */
    public void m_38705_(int level) { this.foodLevel = level; }

    /** getSaturationLevel */
    public float m_38722_() { return saturationLevel; }

    /** setSaturation */
    public void m_38717_(float s) { this.saturationLevel = s; }

    /** eat(food, saturationModifier) */
    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + this.foodLevel, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, this.foodLevel);
    }

    /** addExhaustion */
    public void m_38703_(float e) { this.exhaustionLevel = Math.min(this.exhaustionLevel + e, 40.0F); }

    /** needsFood */
    public boolean m_38721_() { return foodLevel < 20; }
}
