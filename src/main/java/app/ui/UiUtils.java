/*
 * Static helpers for the dynamic UI: they rewrite dotted data paths with array indices, render a
 * view to a bitmap, parse name/value JSON, map barcode type strings to ZXing formats, and compute
 * component pixel sizes by walking up the parent chain. getSettings reads and fills a session
 * cache and feeds getErrorColor. getSizes feeds getMinSize.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import app.core.AppCache;
import app.core.DataStore;
import app.core.JsonData;
import app.data.util.StringUtils;
import app.secure.ColorValue;
import app.ui.dynamic.HorizontalContainer;
import app.ui.dynamic.VerticalContainer;

import auth2.AuthTokenManager;

import com.quaridor.ccmd.ui.ContainerElement;
import com.quaridor.ccmd.ui.ScrollPageView;
import com.quaridor.ccmd.ui.UiComponent;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UiUtils {

  /**
   * Copies index suffixes from path into key: each bracketed path fragment is stored under its
   * bare name, and matching key fragments are replaced. E.g. path "orders[2].items[0]" and key
   * "orders.total" give "orders[2].total"; if a name repeats in path, the later fragment wins.
   */
  public static String resolveIndexedPath(String path, String key) {
    if (TextUtils.isEmpty(path)) return key;

    if (TextUtils.isEmpty(key)) return key;

    String[] pathFrags = path.split("\\.");
    String[] keyFrags = key.split("\\.", -1);
    Map<String, String> tempMap = new HashMap<String, String>();
    String tempKey;
    int idx = 0;

    for (String frag : pathFrags) {
      if (frag.contains("[")) {
        // Strips every bracketed digit group, including an empty "[]".
        tempKey = frag.replaceAll("\\[[0-9]*\\]", "");
        tempMap.put(tempKey, pathFrags[idx]);
      }
      ++idx;
    }

    for (idx = 0; idx < keyFrags.length; ++idx) {
      if (tempMap.containsKey(keyFrags[idx])) {
        keyFrags[idx] = tempMap.get(keyFrags[idx]);
      }
    }

    key = TextUtils.join(".", keyFrags);
    return key;
  }

  /**
   * Forces an exact measure and layout at the root's pixel sizes, then draws into a new ARGB_8888
   * bitmap; a zero width or height makes Bitmap.createBitmap throw.
   */
  public static Bitmap captureView(UiComponent root, View view) {
    if (root == null) return null;
    if (view == null) return null;

    int width = root.getSizeH().toPixels(0);
    int height = root.getVerticalSize().toPixels(0);
    int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    int heightSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
    Bitmap bm;

    view.measure(widthSpec, heightSpec);
    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bm));

    return bm;
  }

  /**
   * Resolves the string through StringUtils.resolve, then flattens the children's "name"/"value"
   * pairs into one object. Empty input or an empty resolution gives an empty object.
   */
  public static JsonData parseNameValues(String jsonStr) {
    if (TextUtils.isEmpty(jsonStr)) return new JsonData();

    JsonData root;
    JsonData output = new JsonData();

    String resolvedStr = StringUtils.resolve(jsonStr);

    if (!TextUtils.isEmpty(resolvedStr)) {
      root = new JsonData(resolvedStr);
      output = new JsonData();

      for (JsonData item : root.getChildren()) {
        output.putString(item.getString("name"), item.getString("value"));
      }
    }

    return output;
  }

  /**
   * Without "|" the result is CODE_128. With it, there must be exactly two tokens, and the second
   * is matched trimmed and case-insensitively: "bc| qrcode" gives QR_CODE, while "bc|ean8" or
   * "a|b|c" give null.
   */
  public static BarcodeFormat barcodeFormatOf(String type) {
    BarcodeFormat bf = BarcodeFormat.CODE_128;
    if (type.contains("|")) {
      // Without exactly one known format after the separator there is no format
      bf = null;
      String[] tokens = type.split("\\|");
      int qrIndex = tokens.length;
      if (qrIndex == 2) {
        String format = tokens[1];
        switch (format.trim().toUpperCase()) {
          case "PDF417":
            bf = BarcodeFormat.PDF_417;
            break;
          case "UPCA":
            bf = BarcodeFormat.UPC_A;
            break;
          case "UPCE":
            bf = BarcodeFormat.UPC_E;
            break;
          case "EAN13":
            bf = BarcodeFormat.EAN_13;
            break;
          case "QRCODE":
            bf = BarcodeFormat.QR_CODE;
            break;
          case "CODE128":
            bf = BarcodeFormat.CODE_128;
            break;
          case "UPCEANEXTENSION":
            bf = BarcodeFormat.UPC_EAN_EXTENSION;
            break;
        }
      }
    }

    return bf;
  }

  /**
   * Returns the text before the first dot; "a.b.c" gives "a".
   */
  public static String firstSegment(String value) {
    String[] segments = value.split("\\.");
    return segments[0];
  }

  /**
   * Null when no settings exist or they lack an errorColor entry.
   */
  public static ColorValue getErrorColor() {
    JsonData settings;

    settings = UiUtils.getSettings(null);
    if (settings == null) return null;
    if (!settings.has("errorColor")) return null;

    return settings.getColorValue("errorColor", "Transparent");
  }

  /**
   * Each top-level child becomes a one-key object that maps its "name" to a flat object built from
   * its own children's name/value pairs, in input order. An empty resolved string gives an empty
   * list.
   */
  public static ArrayList<JsonData> parseGroups(String jsonStr) {
    String tempJson = StringUtils.resolve(jsonStr);
    JsonData root;
    JsonData nameValues;
    JsonData itemData;
    ArrayList<JsonData> output = new ArrayList<JsonData>();

    if (!TextUtils.isEmpty(tempJson)) {
      root = new JsonData(tempJson);
      for (JsonData item : root.getChildren()) {
        itemData = new JsonData();
        nameValues = new JsonData();
        for (JsonData nv : item.getChildren()) {
          nameValues.putString(nv.getString("name"), nv.getString("value"));
        }
        itemData.putData(item.getString("name"), nameValues);
        output.add(itemData);
      }
    }

    return output;
  }

  /**
   * A cached session value wins, and the argument is then ignored. Otherwise, settings come from
   * the argument, or from DataStore project data when the argument is null. The result is cached
   * under session/Settings.
   */
  public static JsonData getSettings(JsonData projectSettings) {
    AppCache.AppCacheCompanion cache = AppCache.AppCacheCompanion;
    JsonData settings = (JsonData) cache.getCache().getCached("session", "Settings");
    if (settings != null) return settings;

    if (projectSettings == null)
      projectSettings = DataStore.getInstance().getProjectData(null);
    if (projectSettings == null) return null;

    // Uses the project's "settings" object when present; otherwise, builds settings from the
    // name/value list that StringUtils.resolve yields for the placeholder expression.
    if (projectSettings.has("settings"))
      settings = projectSettings.getObject("settings");
    else
      settings = parseNameValues("|~ StaticContent.AppSettings.Container.SettingsContainer ~|");

    cache.getCache().putCached("session", "Settings", settings);
    return settings;
  }

  /**
   * Smaller of the computed width and height.
   */
  public static int getMinSize(UiComponent root) {
    Integer[] sizes = getSizes(root);
    return Math.min(sizes[0], sizes[1]);
  }

  /**
   * Recurses up to the top element, whose parent is itself. That element uses its own size once it
   * has been measured, otherwise the display size.
   */
  public static Integer[] getSizes(UiComponent root) {
    Integer[] sizes;
    UiComponent parent = root.getParent();
    if (root.equals(parent)) {
      WindowManager windowManager = (WindowManager) root.getActivity().getSystemService(Context.WINDOW_SERVICE);
      Point size = new Point();
      windowManager.getDefaultDisplay().getSize(size);
      DisplayMetrics displayMetrics = new DisplayMetrics();
      windowManager.getDefaultDisplay().getRealMetrics(displayMetrics);

      // The measured size is used only when both dimensions are positive; otherwise, the display
      // size is used.
      if (root.getMeasuredWidth() > 0 && root.getMeasuredHeight() > 0) {
        return new Integer[]{root.getMeasuredWidth(), root.getMeasuredHeight()};
      } else {
        return new Integer[]{size.x, size.y};
      }
    }

    // Sizes resolve top-down: with a 1080-pixel-wide display, a parent at 50% gets 540, and its
    // child with relative width 0.5 gets 270.
    sizes = getSizes(parent);
    Integer[] parentSizes = new Integer[2];
    // Percent scales the parent by value/100 and relative scales by value; the int cast truncates,
    // e.g. 33.3% of 1000 gives 333. Any other axis is the size's own pixels.
    if (root.getSizeH().isPercentage()) {
      parentSizes[0] = (int) ((root.getSizeH().getValue()/100.0F) * sizes[0]);
    } else if (root.getSizeH().isRelativeWidth()) {
      parentSizes[0] = (int) ((root.getSizeH().getValue() * sizes[0]));
    } else {
      parentSizes[0] = root.getSizeH().toPixels(sizes[0]);
    }

    if (root.getVerticalSize().isPercentage()) {
      parentSizes[1] = (int) ((root.getVerticalSize().getValue()/100.0F) * sizes[1]);
    } else if (root.getVerticalSize().isRelativeHeight()) {
      parentSizes[1] = (int) ((root.getVerticalSize().getValue() * sizes[1]));
    } else {
      parentSizes[1] = root.getVerticalSize().toPixels(sizes[1]);
    }

    return parentSizes;
  }

  /**
   * Depth-first search that returns true at the first vertical, horizontal or scroll-page
   * container with a non-empty binding. It checks the element itself before its children; other
   * leaves give false.
   */
  public static boolean hasContent(UiComponent element) {
    if (element instanceof VerticalContainer
      || element instanceof HorizontalContainer
      || element instanceof ScrollPageView) {
      if (!TextUtils.isEmpty(element.getBinding())) return true;
    }

    if (element instanceof ContainerElement) {
      ContainerElement container = (ContainerElement) element;
      for (int idx = 0; idx < container.getChildren().size(); idx++) {
        if (hasContent(container.getChildren().get(idx))) return true;
      }
    }

    return false;
  }

  /**
   * Checks only that both member tokens are non-empty, not whether they are still valid.
   */
  public static boolean hasCredentials() {
    String accessToken = AuthTokenManager.getInstance().getMemberAccessToken();
    String refreshToken = AuthTokenManager.getInstance().getMemberRefreshToken();
    return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken);
  }
}
