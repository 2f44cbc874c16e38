/*
 * Draws expanding-wave particle effects around a living entity on a server level, centered 0.1
 * above its position. circularWave draws several concentric sphere shells trailing inward from the
 * leading radius. domainWave draws one full-density shell plus a flat ring at the same radius.
 * Both rely on drawSphereShell, which emits single particles at evenly spaced points on four
 * latitude rings.
 */
package cn.lanvovik.realistic_jujutsu_kaisen.util;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

public final class DiffusionWaveParticles {

    private DiffusionWaveParticles() {
    }

    public static void circularWave(ServerLevel level, LivingEntity center, double leading, SimpleParticleType particle, int ripples) {
        if (leading <= 0.1D) {
            return;
        }

        double cx = center.m_20185_();
        double cy = center.m_20186_() + 0.1D;
        double cz = center.m_20189_();

        int rings = Math.max(1, ripples);
        // Example: leading 10 with 3 ripples gives a gap of max(0.8, 10/4) = 2.5, so the radii are
        // 10, 7.5 and 5. The gap never goes below 0.8, so on small waves the inner rings reach 0.1
        // or less and are skipped.
        double gap = Math.max(0.8D, leading / (rings + 1D));
        for (int k = 0; k < rings; k++) {
            double radius = leading - k * gap;
            if (radius <= 0.1D) {
                continue;
            }

            // The outer ring is drawn at full density and inner rings thinner: 0.6 for k=1 and 0.3
            // for k=2.
            double density = k == 0 ? 1D : 0.6D / k;
            drawSphereShell(level, cx, cy, cz, radius, particle, density);
        }
    }

    public static void domainWave(ServerLevel level, LivingEntity center, double leading, SimpleParticleType shell, SimpleParticleType core) {
        if (leading <= 0.1D) {
            return;
        }

        double cx = center.m_20185_();
        double cy = center.m_20186_() + 0.1D;
        double cz = center.m_20189_();

        drawSphereShell(level, cx, cy, cz, leading, shell, 1D);
        drawGroundRing(level, cx, cy, cz, leading, core);
    }

    private static void drawGroundRing(ServerLevel level, double cx, double cy, double cz, double radius, SimpleParticleType particle) {
        // Uses 3 points per block of radius, clamped to 16..96; for example, radius 10 gives 30
        // points.
        int points = Math.max(16, Math.min((int) (radius * 3D), 96));
        for (int i = 0; i < points; i++) {
            double angle = 2D * Math.PI * i / points;
            level.m_8767_(particle,
                    cx + Math.cos(angle) * radius, cy, cz + Math.sin(angle) * radius,
                    1, 0D, 0D, 0D, 0D);
        }
    }

    private static void drawSphereShell(ServerLevel level, double cx, double cy, double cz, double radius, SimpleParticleType particle, double density) {
        int latSteps = 5;
        // Latitudes fall at 36, 72, 108 and 144 degrees, so the poles are left out; rings narrower
        // than 0.15 are skipped.
        for (int lat = 1; lat < latSteps; lat++) {
            double phi = Math.PI * lat / latSteps;
            double ringRadius = Math.sin(phi) * radius;
            double yOffset = Math.cos(phi) * radius;
            if (ringRadius < 0.15D) {
                continue;
            }

            // Uses 5 points per block of ring radius, scaled by density and clamped to 8..72.
            int points = (int) Math.round(ringRadius * 5D * density);
            points = Math.max(8, Math.min(points, 72));
            for (int i = 0; i < points; i++) {
                double angle = 2D * Math.PI * i / points;
                level.m_8767_(particle,
                        cx + Math.cos(angle) * ringRadius, cy + yOffset, cz + Math.sin(angle) * ringRadius,
                        1, 0D, 0D, 0D, 0D);
            }
        }
    }
}
