package com.airbnb.lottie.value;

/**
 * Provides a value for an animated property on each frame.
 *
 * The developer can decide what they want the value to be on each frame by overriding
 * {@link com.airbnb.lottie.value.LottieValueCallback#getValue(LottieFrameInfo)}
 */
public class LottieValueCallback<T> {
  private LottieFrameInfo<T> frameInfo = new LottieFrameInfo<T>();
  protected T value;

  /**
   * You can use the {@link LottieFrameInfo} to make per frame values.
   */
  public T getValue(LottieFrameInfo<T> frameInfo) {
    // By default this returns the stored value on every frame and ignores frameInfo.
    return value;
  }

  /**
   * This is an internal method.
   * Please use {@link com.airbnb.lottie.value.LottieValueCallback#getValue(LottieFrameInfo)} instead.
   */
  public final T getValueInternal(float startFrame, float endFrame, T startValue, T endValue, float linearKeyframeProgress, float interpolatedKeyframeProgress, float overallProgress) {
    // The keyframe state goes through frameInfo.set, and its result is passed to getValue. Because
    // this method is final, subclasses customise values only by overriding getValue.
    return getValue(frameInfo.set(startFrame, endFrame, startValue, endValue, linearKeyframeProgress, interpolatedKeyframeProgress, overallProgress));
  }
}
