/*
 * Goal that makes a pet Kashimo Shojo chase and strike another pet Kashimo Shojo it is already
 * targeting. canUse takes the rival from the current target, canContinueToUse ends the fight once
 * either side stops being a pet, the rival dies or the target changes, and stop clears the rival
 * and halts navigation.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.entity;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;

public class KashimoRivalFightGoal extends Goal {

	private static final double ATTACK_RANGE = 4.0;
	private static final int ATTACK_INTERVAL = 20;
	private static final float HIT_DAMAGE = 30f;

	private final KashimoShojoEntity mob;

	private KashimoShojoEntity rival;
	private int attackCooldown;

	public KashimoRivalFightGoal(KashimoShojoEntity mob) {
		this.mob = mob;
		m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
	}

	@Override
	public boolean m_8036_() {
		if (!mob.isShojoPet())
			return false;
		LivingEntity target = mob.m_5448_();
		if (target instanceof KashimoShojoEntity other
				&& other != mob
				&& other.m_6084_()
				&& other.isShojoPet()) {
			rival = other;
			return true;
		}
		return false;
	}

	@Override
	public boolean m_8045_() {
		return rival != null && rival.m_6084_() && rival.isShojoPet() && mob.isShojoPet() && mob.m_5448_() == rival;
	}

	@Override
	public void m_8056_() {
		attackCooldown = 0;
	}

	@Override
	public void m_8041_() {
		rival = null;
		mob.m_21573_().m_26573_();
	}

	@Override
	public void m_8037_() {
		if (rival == null)
			return;
		mob.m_21563_().m_24960_(rival, 30f, 30f);
		mob.m_21573_().m_5624_(rival, 1.4D);
		if (this.attackCooldown > 0) {
			this.attackCooldown--;
			return;
		}
		// Each hit within 4 blocks resets the rival's invulnerability frames, so the fixed 30
		// damage lands every 20 ticks instead of being absorbed.
		if (mob.m_20270_(rival) <= ATTACK_RANGE) {
			mob.m_6674_(InteractionHand.MAIN_HAND);
			rival.f_19802_ = 0;
			rival.m_6469_(mob.m_269291_().m_269333_(mob), HIT_DAMAGE);
			this.attackCooldown = ATTACK_INTERVAL;
		}
	}
}
