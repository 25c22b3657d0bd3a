package com.google.common.base;

import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.stream.BaseStream;

/** Static outlines of calls to {@code java.util.Optional*} and {@code java.util.stream} APIs. */
public final class Internal$$ExternalSyntheticApiModelOutline0 {

  /**
   * Returns an {@code OptionalInt} describing the given value.
   *
   * @param value the value to describe
   * @return an {@code OptionalInt} with the value present
   */
  public static OptionalInt m(int value) {
    // The result is never empty, even for zero or negative values.
    return OptionalInt.of(value);
  }

  /**
   * Returns an {@code OptionalLong} describing the given value.
   *
   * @param value the value to describe
   * @return an {@code OptionalLong} with the value present
   */
  public static OptionalLong m(long value) {
    // Same as the int overload: any long, including zero, yields a present value.
    return OptionalLong.of(value);
  }

  /**
   * Closes the given stream, causing all close handlers for its stream pipeline to be called.
   *
   * @see AutoCloseable#close()
   */
  public static void m(BaseStream baseStream) {
    // Close handlers run in registration order. If any throws, the first exception propagates and
    // later ones are added as suppressed. Closing again has no further effect.
    baseStream.close();
  }
}
