/*
 * Collects written characters into lines and sends each non-empty line to the debug log under the
 * given tag; flush and close send any unfinished line.
 */
package logging;

import android.util.Log;

import java.io.Writer;

/**
 * Writer implementation that writes everything to the given Android log tag.
 */
@Deprecated
public class LogWriter extends Writer {
  private final String tag;
  private StringBuilder buffer = new StringBuilder(128);

  public LogWriter(String tag) {
    this.tag = tag;
  }
  
  private void flushLine() {
    if (buffer.length() > 0) {
      Log.d(tag, buffer.toString());
      buffer.delete(0, buffer.length());
    }
  }
  
  @Override
  public void close() {
    flushLine();
  }

  @Override
  public void flush() {
    flushLine();
  }

  @Override
  public void write(char[] cbuf, int off, int len) {
    for (int i = 0; i < len; ++i) {
      char ch = cbuf[off + i];
      // The newline itself is never logged: "a\n\nb" logs "a", drops the empty line and holds "b"
      // until flush.
      if (ch == '\n') {
        flushLine();
      } else {
        buffer.append(ch);
      }
    }
  }
}
