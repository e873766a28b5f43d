/**
 * Holds a decimal number as a long coefficient times a power of ten and provides multiply, divide,
 * equality and text conversion. The constructors store zero with scale 0, and a reserved pair of
 * Long.MIN_VALUE fields marks NaN, which divide returns for a zero divisor. Arithmetic works on
 * copies and drops low-order digits rather than overflowing a long.
 */
public class Decimal {
  //Constants
  private static final Decimal NAN = new Decimal(Long.MIN_VALUE, Long.MIN_VALUE);
  private static final Decimal ZERO = new Decimal();
  private static final Decimal ONE = new Decimal(1);

  /**
   * Long.MAX_VALUE / 100, so a value below it can be multiplied by 10 with room to spare.
   */
  private long magnitudeLimit = 92233720368547758L;

  public long unscaled; //The unscaled decimal as a long
  public long scale; //Power of ten the unscaled value is multiplied by

  public Decimal() {
    //Blank decimal
    scale = 0;
    unscaled = 0;
  }

  public Decimal(long unscaledv) {
    unscaled = unscaledv;
    scale = 0;
  }

  public Decimal(long unscaledv, long scalev) {
    unscaled = unscaledv;

    if(unscaled == 0) {
      scale = 0;
    } else {
      scale = scalev;
    }
  }

  public Decimal(Decimal d) {
    this.unscaled = d.unscaled;

    if(unscaled == 0) {
      scale = 0;
    } else {
      scale = d.scale;
    }
  }

  public boolean isNaN() {
    return (this.unscaled == NAN.unscaled && this.scale == NAN.scale);
  }

  public String toString() {
    if(this.isNaN()) {
      return "NaN";
    }

    // Strips trailing zeros from this object itself, so toString changes the stored fields but not
    // the value.
    this.normalize();

    String unscaledv = Long.toString(this.unscaled);
    int sLength = unscaledv.length();
    boolean negative = false;
    if(this.unscaled < 0) {
      negative = true;
      unscaledv = unscaledv.substring(1, sLength);
      sLength--;
    }

    StringBuffer decimal = new StringBuffer();

    // A negative scale places a point: 12345 with scale -2 gives 123.45, while 5 with scale -3 has
    // fewer digits than places, gets two zeros padded and gives 0.005.
    if(this.scale < 0) {
      int offset = (int)Math.abs(this.scale);
      if(offset < sLength) {
        int scalePoint = sLength - offset;
        decimal.append(unscaledv.substring(0, scalePoint));
        decimal.append(".");
        decimal.append(unscaledv.substring(scalePoint));
      } else {
        decimal.append(unscaledv);
        for(int i = 0; i < offset - sLength; i++) {
          decimal.insert(0, "0");
        }
        decimal.insert(0, "0.");
      }
    } else if(sLength + this.scale > 6) {
      //Use exponential representation
      decimal.append(unscaledv.charAt(0));
      if(unscaledv.length() > 1) {
        decimal.append(".");
        decimal.append(unscaledv.substring(1));
      } else {
        decimal.append(".0");
      }
      // The exponent is the number of digits after the first plus the scale: 1234567 with scale 0
      // prints 1.234567E6, and 5 with scale 6 prints 5.0E6.
      decimal.append("E" + (sLength - 1 + this.scale));
    } else {
      decimal.append(unscaledv);

      // Short values print in full, e.g. 12 with scale 2 prints 1200.
      for(int i = 0; i < this.scale; i++) {
        decimal.append("0");
      }
    }

    String result = decimal.toString();
    decimal = null;
    if(negative) {
      result = "-" + result;
    }
    return result;
  }

  public Decimal multiply(Decimal d) {
    // Zero has to be caught here because the shrinking loop divides by each coefficient.
    if(d.isEqualTo(ZERO) || this.isEqualTo(ZERO)) {
      return new Decimal(ZERO);
    }

    if(d.isEqualTo(ONE)) return new Decimal(this);

    //Work on copies: the caller's operands stay as they are
    Decimal a = new Decimal(this);
    d = new Decimal(d);

    // Works on magnitudes so the overflow test compares positive numbers; the signs are restored
    // after the loop.
    boolean aNeg = a.unscaled < 0;
    if(aNeg) a.unscaled = -a.unscaled;
    boolean bNeg = d.unscaled < 0;
    if(bNeg) d.unscaled = -d.unscaled;

    //Shrink the larger operand until the product fits in a long
    while(true) {
      // The larger coefficient loses a digit and gains a scale step until Long.MAX_VALUE divided
      // by the smaller is at least the larger. For 10^10 times 10^10 that limit is about 9.2e8, so
      // one side drops to 10^8 with scale +2, and the product is 10^18 with scale 2.
      if(d.unscaled > a.unscaled) {
        if(Long.MAX_VALUE / a.unscaled < d.unscaled) {
          d.unscaled = d.unscaled / 10;
          d.scale++;
        } else break;
      } else {
        if(Long.MAX_VALUE / d.unscaled < a.unscaled) {
          a.unscaled = a.unscaled / 10;
          a.scale++;
        } else break;
      }
    }

    if(aNeg) a.unscaled = -a.unscaled;
    if(bNeg) d.unscaled = -d.unscaled;

    return new Decimal(a.unscaled * d.unscaled, a.scale + d.scale);
  }

  public Decimal divide(Decimal d) {
    if(d.isEqualTo(ONE)) return new Decimal(this);

    long quotientScale = this.scale, divisorScale = d.scale, divisor = d.unscaled, remainder = 0, quotient;

    // The copy keeps the NaN fields, since the constructor resets the scale only for a zero
    // coefficient.
    if(divisor == 0) return new Decimal(NAN); // Divide by zero

    remainder = this.unscaled;
    if(remainder == 0) return new Decimal(ZERO); // Zero divided by something

    quotient = 0;

    // Long division, one decimal digit per step
    while(true) {
      // Each pass adds the next quotient digit. For 1 / 4 the passes give 0, then 2 with remainder
      // 2, then 25 with remainder 0, and quotientScale -2 yields 0.25.
      quotient += remainder / divisor;
      remainder %= divisor;
      // Stops when the division is exact or another digit could overflow, so 1 / 3 runs until the
      // quotient nears Long.MAX_VALUE / 10.
      if(remainder == 0 || Math.abs(quotient) > Long.MAX_VALUE / 10) break;

      // When the remainder cannot take another factor of 10, the divisor is shortened instead and
      // divisorScale rises, so the final scale still balances.
      if(Math.abs(remainder) > Long.MAX_VALUE / 10) {
        divisor = divisor / 10;
        divisorScale++;
      } else {
        remainder = remainder * 10;
        quotientScale--;
      }
      quotient = quotient * 10;
    }

    Decimal result = new Decimal(quotient, (quotientScale - divisorScale));
    result.normalize();
    return result;
  }

  public void normalize() {
    // Zero is skipped because 0 % 10 is 0 and the loop would never end.
    if(unscaled == 0) return;
    while(this.unscaled % 10 == 0) {
      this.unscaled = this.unscaled / 10;
      this.scale++;
    }
  }

  public boolean isEqualTo(Decimal d) {
    //Create copy of unaligned components

    long aScaling = this.scale;
    long bScaling = d.scale;
    long aV = this.unscaled;
    long bV = d.unscaled;

    if((aV == 0 && bV == 0) || (aV == bV && aScaling == bScaling)) return true; //both zero, or identical components

    // Scales more than 20 apart are reported unequal without aligning.
    if(Math.abs(aScaling - bScaling) > 20) {
      return false;
    }

    //Align scale by multiplying by 10
    while(aScaling != bScaling) {
      // Multiplies the coefficient with the higher scale by 10, so 5 with scale 1 becomes 50 with
      // scale 0 and equals 50. Near overflow the other side is divided instead, dropping its last
      // digit.
      if(aScaling > bScaling) {
        //Scale aV up, or divide bV down when aV would overflow
        if(Math.abs(aV) < magnitudeLimit) {
          aV = aV * 10;
          aScaling--;
        } else {
          bV = bV / 10;
          bScaling++;
        }
      } else if(aScaling < bScaling) {
        //Scale bV up, or divide aV down when bV would overflow
        if(Math.abs(bV) < magnitudeLimit) {
          bV = bV * 10;
          bScaling--;
        } else {
          aV = aV / 10;
          aScaling++;
        }
      }
    }

    return aV == bV;
  }
}
