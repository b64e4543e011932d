// Stand-in for Minecraft's Axis (host, not rebuilt): the axis rotations as real joml quaternions.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = r -> new Quaternionf().rotationX(r); // XP
    Axis f_252436_ = r -> new Quaternionf().rotationY(r); // YP

    Quaternionf m_252961_(float radians); // rotation

    default Quaternionf m_252977_(float degrees) { // rotationDegrees
        return m_252961_(degrees * ((float) Math.PI / 180F));
    }
}
