package logging;

import java.io.PrintWriter;

/**
 * Helpers for printing durations.
 *
 */
public final class TimeUtils {
  /** Object used to synchronize access to {@link TimeUtils#buffer}. */
  private static final Object lock = new Object();

  /** Shared buffer used to format times. */
  private static char[] buffer = new char[24];

  /**
   * Print the difference between a timestamp and now.
   * both times are in milliseconds (SystemClock and currentTimeMillis).
   *
   * @param oldTimeMillis the old SystemClock.uptimeMillis or SystemClock.currentTimeMillis
   * @param nowMillis the new SystemClock.uptimeMillis or SystemClock.currentTimeMillis
   * @param pw print writer interface to print to.
   */
  public static void printTimeDelta(long oldTimeMillis, long nowMillis, PrintWriter pw) {
    // A zero old time prints "--". Otherwise the delta is old minus now, so a past timestamp
    // prints with a '-' sign.
    if (oldTimeMillis == 0) {
      pw.print("--");
    } else {
      printPaddedTime(oldTimeMillis - nowMillis, pw, 0);
    }
  }

  /**
   * Print the given time as a duration
   *
   * @param timeMillis the time to format
   * @param pw the PrintWriter to write to
   */
  public static void printTime(long timeMillis, PrintWriter pw) {
    printPaddedTime(timeMillis, pw, 0);
  }

  /**
   * Print the elapsed time with a specified
   * width value.
   *
   * @param deltaTime the elapsed time
   * @param pw print writer interface to print to.
   * @param fieldWidth the minimum field width to use
   */
  public static void printPaddedTime(long deltaTime, PrintWriter pw, int fieldWidth) {
    // Formatting and printing both use the shared buffer, so the lock must cover both.
    synchronized (lock) {
      int bufLen = formatTime(deltaTime, fieldWidth);
      pw.print(new String(buffer, 0, bufLen));
    }
  }

  /**
   * format the given time into the shared buffer
   * @param deltaTime the time
   * @param fieldWidth minimum field width to use
   * @return the number of characters written to the buffer
   */
  private static int formatTime(long deltaTime, int fieldWidth) {
    long value = deltaTime;
    if (buffer.length < fieldWidth) {
      buffer = new char[fieldWidth];
    }
    char[] chars = buffer;
    // Zero prints as a bare '0', right-aligned in fieldWidth, with no sign or unit.
    if (value == 0) {
      int pos = 0;
      while (pos + 1 < fieldWidth) {
        chars[pos] = ' ';
        pos++;
      }
      chars[pos] = '0';
      return pos + 1;
    }
    char prefix;
    if (value > 0) {
      prefix = '+';
    } else {
      prefix = '-';
      value = -value;
    }
    int millis = (int) (value % 1000);
    int seconds = (int) Math.floor(value / 1000);
    int days = 0;
    int hours = 0;
    int minutes = 0;
    if (seconds > 60 * 60 * 24) {
      days = seconds / (60 * 60 * 24);
      seconds -= days * 60 * 60 * 24;
    }
    if (seconds > 60 * 60) {
      hours = seconds / (60 * 60);
      seconds -= hours * 60 * 60;
    }
    if (seconds > 60) {
      minutes = seconds / 60;
      seconds -= minutes * 60;
    }
    int pos;
    if (fieldWidth != 0) {
      // Measures the output first so it can be right-aligned with spaces. The trailing + 1 counts
      // the sign, and millis uses 2 for its "ms" suffix.
      int myLen = unitWidth(days, 1, false, 0);
      myLen += unitWidth(hours, 1, myLen > 0, 2);
      myLen += unitWidth(minutes, 1, myLen > 0, 2);
      myLen += unitWidth(seconds, 1, myLen > 0, 2);
      myLen += unitWidth(millis, 2, true, myLen > 0 ? 3 : 0) + 1;
      pos = 0;
      while (myLen < fieldWidth) {
        chars[pos] = ' ';
        pos++;
        myLen++;
      }
    } else {
      pos = 0;
    }
    chars[pos] = prefix;
    pos++;
    int start = pos;
    // Any non-zero fieldWidth zero-pads every unit after the first one printed. For example,
    // 3723004 ms gives "+1h02m03s004ms" (14 chars), while width 0 gives "+1h2m3s4ms".
    boolean haveSign = fieldWidth != 0;
    pos = appendUnit(chars, days, 'd', pos, false, 0);
    pos = appendUnit(chars, hours, 'h', pos, pos != start, haveSign ? 2 : 0);
    pos = appendUnit(chars, minutes, 'm', pos, pos != start, haveSign ? 2 : 0);
    pos = appendUnit(chars, seconds, 's', pos, pos != start, haveSign ? 2 : 0);
    pos = appendUnit(chars, millis, 'm', pos, true, (haveSign && pos != start) ? 3 : 0);
    chars[pos] = 's';
    return pos + 1;
  }

  /**
   * append a unit to the buffer
   * @param chars the output buffer
   * @param value the value to add to the buffer
   * @param unit the unit character
   * @param pos the position in the buffer
   * @param always should we always output the value (even when it's 0)
   * @param zeroPadWidth the width if we are zero padding
   * @return the new position
   */
  private static int appendUnit(
          char[] chars, int value, char unit, int pos, boolean always, int zeroPadWidth) {
    // Writes at most three digits, so value must stay below 1000. Leading zeros appear only when
    // always is set and zeroPadWidth asks for them.
    if (always || (value > 0)) {
      int startPos = pos;
      int tmp = value;
      if ((always && zeroPadWidth >= 3) || tmp > 99) {
        int dig = tmp / 100;
        chars[pos] = (char) (dig + '0');
        pos++;
        tmp -= dig * 100;
      }
      // Once a hundreds digit is written, the tens digit follows even when it is zero, so 105
      // prints as "105".
      if ((always && zeroPadWidth >= 2) || tmp > 9 || startPos != pos) {
        int dig = tmp / 10;
        chars[pos] = (char) (dig + '0');
        pos++;
        tmp -= (dig * 10);
      }
      chars[pos] = (char) (tmp + '0');
      pos++;
      chars[pos] = unit;
      pos++;
    }
    return pos;
  }

  /**
   * Find the display width of a unit component
   *
   * @param value the value to use
   * @param pre the width of the unit suffix
   * @param always should we always display this part of the string
   * @param zeroPadWidth the width if we are zero padding
   * @return the display width
   */
  private static int unitWidth(int value, int pre, boolean always, int zeroPadWidth) {
    // Must mirror appendUnit's digit rules, plus pre for the suffix, or the padding in formatTime
    // comes out wrong.
    if ((always && zeroPadWidth >= 3) || value > 99) {
      return pre + 3;
    }
    if ((always && zeroPadWidth >= 2) || value > 9) {
      return pre + 2;
    }
    if (always || (value > 0)) {
      return pre + 1;
    }
    return 0;
  }
}
