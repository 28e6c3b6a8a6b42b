package com.xy.math;

/**
 * A point or direction in 3D space.
 */
public class Vector3f {

	/**
	 * The fields are public and mutable, so code sharing an instance sees each other's writes.
	 */
	public float x;

	public float y;

	public float z;

	public Vector3f(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
