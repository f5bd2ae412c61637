package com.lanretra.wifiamplifier.audio;

import java.util.Objects;

/***********************************************************************************************************************
 * Complex - encapsulates a complex number in Cartesian form which is a number of the form a+bi
 *
 */
public class Complex {

  private final double real;
  private final double imaginary;

  /*******************************************************************************************************************
   *
   * @param real coefficient
   * @param imaginary coefficient
   */
  public Complex(double real, double imaginary) {
    this.real = real;
    this.imaginary = imaginary;
  }

    /**
     * @return the string representation of the complex number
     */
    @Override
    public String toString() {
        // (2, 0) prints "2.0" and (0, 3) prints "3.0i".
        if (imaginary == 0) return real + "";
        if (real == 0) return imaginary + "i";
        // (1, -2) prints "1.0 - 2.0i".
        if (imaginary <  0) return real + " - " + (-imaginary) + "i";
        return real + " + " + imaginary + "i";
    }

    // Two complex numbers are equal if and only if their real and imaginary parts are equal.
    @Override
    public boolean equals(Object obj) {


        if (obj == null) {
            return false;
        }
        // Uses exact class equality, so a subclass instance never equals a Complex.
        if (getClass() != obj.getClass()) {
            return false;
        }
        else {

            Complex temp = (Complex) obj;

            // This is an exact double comparison with no tolerance.
            return this.real == temp.real && this.imaginary == temp.imaginary;

        }
      }

  @Override
  public int hashCode() {
      // Adding 0.0 turns -0.0 into 0.0, which equals treats as the same number.
      return Objects.hash(real + 0.0, imaginary + 0.0);
   }
  }
