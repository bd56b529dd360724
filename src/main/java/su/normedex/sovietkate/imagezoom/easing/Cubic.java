/*
 * Cubic ease-out curve: returns start at time zero and start plus change at duration.
 */
package su.normedex.sovietkate.imagezoom.easing;

public class Cubic {
	public static float easeOut(float time, float start, float change, float duration) { 
		return change * ((time = time / duration - 1) * time * time + 1) + start; 
	}
}
