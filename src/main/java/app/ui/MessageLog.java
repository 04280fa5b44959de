/*
 * Appends each message to one static in-memory list shared by all callers.
 */
package app.ui;

import java.util.ArrayList;

public class MessageLog {

  private static ArrayList<String> messages = new ArrayList<String>();

  public static void log(String message) {
    messages.add(message);
  }
}
