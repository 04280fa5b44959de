/*
 * Wraps one org.json JSONObject as a mutable record with typed put and get helpers, dot-separated
 * path access, merging and nesting. The path methods split a path on dots and strip a trailing [n]
 * or [selected] index from each segment. A [selected] index is resolved through SelectionState,
 * keyed by the path prefix that joinPath builds, and the walk then moves through objects and
 * arrays until the last segment. Wrappers from getObject, getList and the JSONObject constructor
 * share the underlying objects, so writes through them change this record; copy and indexBy
 * reparse the JSON instead. The static putNested and putNestedList write into records held by
 * DataStore. Many failures are swallowed or logged and show up as an empty, default or unchanged
 * result rather than an exception.
 */
package app.core;

import android.text.TextUtils;

import app.data.util.StringUtils;
import app.secure.AppLog;
import app.secure.ColorValue;
import app.secure.Dimension;
import app.secure.GradientSpec;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used as {@link DataList} object data that contain JSONObject
 */

public class JsonData {
  /**
   * Tag passed to AppLog in this class's error messages.
   */
  public static final String TAG = JsonData.class.getSimpleName();

  /**
   * The wrapped object is null when the record is built from empty or non-object text or when
   * parsing fails, which is why most methods check it first; other JsonData instances read it
   * directly when nesting or listing.
   */
  JSONObject data;

  /**
   * Starts with an empty object so puts work immediately.
   */
  public JsonData() {
    data = new JSONObject();
  }

  /**
   * Overwrites any existing value under key; a JSONException is ignored, so a failed put leaves
   * the object unchanged.
   */
  public void putInt( String key, int intValue ) {
    try {
      data.put( key, intValue );
    } catch( JSONException e ) {
    }
  }

  public void putLong( String key, long longValue ) {
    try {
      data.put( key, longValue );
    } catch( JSONException e ) {
    }
  }

  /**
   * Stores the other wrapper's JSONObject itself, not a copy, so later edits made through
   * dataValue show up here too.
   */
  public void putData( String key, JsonData dataValue ) {
    try {
      data.put( key, dataValue.data );
    } catch( JSONException e ) {
    }
  }

  /**
   * A NaN or infinite value makes org.json throw, which is ignored and nothing is stored; a null
   * Double removes the key.
   */
  public void putDouble( String key, Double doubleValue ) {
    try {
      data.put( key, doubleValue );
    } catch( JSONException e ) {
    }
  }

  /**
   * A null string removes the key rather than storing JSON null.
   */
  public void putString( String key, String stringValue ) {
    try {
      data.put( key, stringValue );
    } catch( JSONException e ) {
    }
  }

  public void putBoolean( String key, boolean booleanValue ) {
    try {
      data.put( key, booleanValue );
    } catch( JSONException e ) {
    }
  }

  /**
   * Appends to an array already under key instead of replacing it: existing [A] plus list [B, C]
   * gives [A, B, C]. If the key holds a non-array value, a new array replaces it. The entries are
   * the list items' own JSONObjects.
   */
  public void putDataList( String key, List<JsonData> dataList ) {
    if( data == null ) {
      return;
    }

    try {
      JSONArray arr = data.optJSONArray( key );
      if( arr == null ) {
        arr = new JSONArray();
        data.put( key, arr );
      }

      for( JsonData d : dataList ) {
        arr.put( d.data );
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "putDataList JSON Exception : " + e.getMessage() );
    }
  }

  /**
   * Only text starting with "[" is parsed, so other text, including text with leading whitespace,
   * leaves the key untouched; invalid array text is logged and skipped.
   */
  public void putJsonArray( String key, String jsonArray ) {
    try {
      if(jsonArray.startsWith("[")) {
        JSONArray arr = new JSONArray(jsonArray);
        data.put( key, arr );
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "putDataList JSON Exception : " + e.getMessage() );
    }
  }

  /**
   * Adds one item to the end of the array under key, creating a one-element array when the key is
   * missing or holds a non-array value.
   */
  public void appendToList( String key, JsonData dataItem ) {
    if( data == null ) {
      return;
    }

    try {
      JSONArray arr = data.optJSONArray( key );
      if( arr != null ) {
        arr.put( dataItem.data );
      }
      else {
        arr = new JSONArray();
        arr.put(dataItem.data);
        data.put( key, arr );
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "putDataToList JSON Exception : " + e.getMessage() );
    }
  }

  /**
   * Follows the same appending rule as putDataList, taking its items from list.getItems().
   */
  public void putDataListFrom( String key, DataList list ) {
    if( data == null ) {
      return;
    }

    try {
      JSONArray arr = data.optJSONArray( key );
      if( arr == null ) {
        arr = new JSONArray();
        data.put( key, arr );
      }

      List<JsonData> dataList = list.getItems();
      for( JsonData d : dataList ) {
        arr.put( d.data );
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "putDataList JSON Exception : " + e.getMessage() );
    }
  }

  // Replaces the array found along the dot separated path; the array is stored on the object that holds it
  public void putListAtPath( String key, List<JsonData> dataList ) {
    if( data == null ) {
      return;
    }

    try {
      JSONObject jObject  = data;
      String path = key;
      String[] parsedKeys = path.split("\\.");

      // index keeps its last parsed value across segments, so a segment without brackets that
      // meets an array reuses the most recent index, or 0 if there was none.
      int index = 0;
      for (int i = 0; i < parsedKeys.length; i++) {
        key = parsedKeys[i];
        // A segment like "items[2]" splits into key "items" and index text "2"; the closing
        // bracket is taken to be the segment's last character.
        if( key.contains("[") ) {
          int bx = key.indexOf( '[' );
          String indexStr = key.substring( bx + 1, key.length() - 1 );
          key = key.substring( 0, bx );

          // Only the literal "selected" is resolved, by asking SelectionState with the path up to
          // and including this segment, e.g. "form.items[selected]"; an empty answer ends the call
          // without storing anything.
          if( ! StringUtils.isNumber( indexStr ) && indexStr.equalsIgnoreCase( "selected" ) ) {
            String actual_key = joinPath( parsedKeys, i );
            indexStr = SelectionState.getInstance().getSelectedIndex( actual_key );
            if( TextUtils.isEmpty( indexStr ) ) {
              return;
            }
          }

          if( StringUtils.isNumber( indexStr ) ) {
            index = Integer.parseInt( indexStr );
          }
        }

        // Keys missing along the way are skipped and the walk stays on the current object, so
        // nothing is created; only an existing array can receive the list.
        if (jObject.has(key)) {
          if (jObject.get(key) instanceof JSONObject) {
            jObject = (JSONObject) jObject.get(key);
          }
          else if (jObject.get(key) instanceof JSONArray) {
            JSONArray arr = jObject.getJSONArray( key );

            // The array is the target when the whole path ends in a numeric index and the last
            // segment's name matches, or when the last segment is the bare key. Example:
            // "form.items[0]" on {"form":{"items":[...]}} replaces items with the new array.
            String nodeLast = parsedKeys[parsedKeys.length-1];
            String lastKey ="";
            if(nodeLast.contains("[")) {
              Pattern p = Pattern.compile("\\[[0-9]*\\]$");
              Matcher m = p.matcher(nodeLast);
              if (m.find()) {
                lastKey = nodeLast.replace(m.group(0), "");
              }
            }

            if( ( path.matches( ".*\\[[0-9]*\\]$" ) && lastKey.equals( key ) ) || (key.equals( nodeLast )) ) {
              jObject.put( key, toJsonArray( dataList ) );
              return;
            }

            // Otherwise the walk steps into the indexed element, which must be an object; if it is
            // not, getJSONObject throws and the call ends silently.
            jObject = arr.getJSONObject( index );
          }
        }
      }
    } catch( JSONException e ) {
    }
  }

  /**
   * Copies only the top-level entries: source values overwrite the same keys here and nested
   * objects are shared, not copied. Returns false on a JSONException, keeping the keys already
   * copied.
   */
  public boolean putAll( JsonData source ) {
    try {
      Iterator<String> sourceIterator = source.data.keys();
      while( sourceIterator.hasNext() ) {
        String key = sourceIterator.next();
        data.put( key, source.data.get( key ) );
      }
      return true;
    } catch( JSONException e ) {
      return false;
    }
  }

  /**
   * Merges and keeps duplicate array entries.
   */
  public boolean deepMerge( JsonData source ) {
    return deepMerge( source, true );
  }

  /**
   * Recursive merge: absent keys are added, nested objects merge into the existing object in
   * place, arrays are appended to, and any other value overwrites. Returns false when a
   * JSONException stops the loop; keys merged before that stay merged.
   */
  public boolean deepMerge( JsonData source, boolean allowDuplication ) {
    try {
      Iterator<String> sourceIterator = source.data.keys();
      while( sourceIterator.hasNext() ) {
        String key       = sourceIterator.next();
        Object dataValue = source.data.get( key );

        if( data.has( key ) == false ) {
          data.put( key, dataValue );
        }
        else {
          if( dataValue instanceof JSONObject ) {
            JSONObject objValue = (JSONObject) dataValue;
            // getObject wraps the same JSONObject, so the recursive merge writes straight into
            // this record; if the existing value is not an object, getObject returns null and the
            // key keeps its current value.
            JsonData innerData = getObject( key );
            if(innerData != null) {
              innerData.deepMerge(new JsonData(objValue), allowDuplication);
            }
          }
          else if( dataValue instanceof JSONArray ) {
            // The existing value must also be an array, otherwise getJSONArray throws and the
            // merge returns false.
            JSONArray arrVal = (JSONArray) dataValue;
            if( allowDuplication ) {
              // Add all entries in the array
              for( int j = 0; j < arrVal.length(); j++ ) {
                data.getJSONArray( key ).put( arrVal.get( j ) );
              }
            }
            else {
              // Add only entries not already present
              JSONArray currentArr = data.getJSONArray( key );

              // Entries are compared by their toString form, and new entries are not added to the
              // set, so repeats inside the source are all appended: current [1] merged with [2,2]
              // gives [1,2,2].
              Set<String> values = new HashSet<>();
              for( int j = 0; j < currentArr.length(); j++ ) {
                values.add( currentArr.get( j ).toString() );
              }
              for( int j = 0; j < arrVal.length(); j++ ) {
                String value = arrVal.get( j ).toString();
                if( values.contains( value ) == false ) {
                  data.getJSONArray( key ).put( arrVal.get( j ) );
                }
              }
            }
          }
          else {
            data.put( key, dataValue );
          }
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "Error on deepMerge : " + e.getMessage() );
      return false;
    }

    return true;
  }

  /**
   * Works like deepMerge, except that a source array replaces the existing value instead of being
   * merged into it. Returns false on a JSONException, with earlier keys already changed.
   */
  public boolean deepReplace( JsonData source) {
    try {
      Iterator<String> sourceIterator = source.data.keys();
      while( sourceIterator.hasNext() ) {
        String key       = sourceIterator.next();
        Object dataValue = source.data.get( key );

        if( data.has( key ) == false ) {
          data.put( key, dataValue );
        }
        else {
          if( dataValue instanceof JSONObject ) {
            JSONObject objValue = (JSONObject) dataValue;
            JsonData innerData = getObject( key );
            if(innerData != null) {
              innerData.deepReplace(new JsonData(objValue));
            }
          }
          else if( dataValue instanceof JSONArray ) {
            JSONArray arrVal = (JSONArray) dataValue;
            data.put( key, arrVal );
          }
          else {
            data.put( key, dataValue );
          }
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "Error on deepReplace : " + e.getMessage() );
      return false;
    }

    return true;
  }

  @SneakyThrows
  public JsonData remapKeys( Map<String,String> keyMap) {
    Iterator<?> keys = data.keys();
    JSONObject newObj = new JSONObject();

    while(keys.hasNext()){
      String key = (String) keys.next();
      if(keyMap.containsKey( key )) {
        newObj.put( keyMap.get( key ), data.get( key ) );
      }
    }

    return new JsonData(newObj);
  }

  /**
   * All three typed path setters go through putValueAtPath.
   */
  public void putIntAtPath( String key, int value ) {
    putValueAtPath( key, value );
  }

  public void putDoubleAtPath( String key, Double value ) {
    putValueAtPath( key, value );
  }

  public void putStringAtPath( String key, String value ) {
    putValueAtPath( key, value );
  }

  /**
   * Writes one value along a dot path and creates missing intermediate objects: "a.b.c" on {}
   * gives {"a":{"b":{"c":value}}}. A JSONException is silently ignored.
   */
  private void putValueAtPath( String key, Object value ) {
    if( data == null ) {
      return;
    }

    try {
      JSONObject jObject  = data;
      String path = key;
      String[] parsedKeys = path.split("\\.");
      key = "";

      int index = 0;
      for (int i = 0; i < parsedKeys.length; i++) {
        key = parsedKeys[i];
        if( key.contains("[") ) {
          int bx = key.indexOf( '[' );
          String indexStr = key.substring( bx + 1, key.length() - 1 );
          key = key.substring( 0, bx );

          if( ! StringUtils.isNumber( indexStr ) && indexStr.equalsIgnoreCase( "selected" ) ) {
            String actual_key = joinPath( parsedKeys, i );
            indexStr = SelectionState.getInstance().getSelectedIndex( actual_key );
            if( TextUtils.isEmpty( indexStr ) ) {
              return;
            }
          }

          if( StringUtils.isNumber( indexStr ) ) {
            index = Integer.parseInt( indexStr );
          }
        }

        if (jObject.has(key)) {
          if (jObject.get(key) instanceof JSONObject) {
            jObject = (JSONObject) jObject.get(key);
          }
          else if (jObject.get(key) instanceof JSONArray) {
            JSONArray arr = jObject.getJSONArray( key );

            String nodeLast = parsedKeys[parsedKeys.length-1];
            String lastKey ="";
            if(nodeLast.contains("[")) {
              Pattern p = Pattern.compile("\\[[0-9]*\\]$");
              Matcher m = p.matcher(nodeLast);
              if (m.find()) {
                lastKey = nodeLast.replace(m.group(0), "");
              }
            }
            // A path that ends on an array is refused, so an array is never overwritten by a
            // scalar here.
            if( ( path.matches( ".*\\[[0-9]*\\]$" ) && lastKey.equals( key ) ) || (key.equals( nodeLast )) ) {
              return; // Skip as we cannot put value in array. Use putListAtPath for that
            }
            jObject = arr.getJSONObject( index );
          }
          else if (jObject.get(key) instanceof String) {
            jObject.put( key, value );
            return;
          }
        }
        else {
          // Missing segments other than the last become new empty objects; the last one is left
          // for the final put.
          if( (i+1) < parsedKeys.length ) {
            jObject.put( key, new JSONObject() );
            jObject = (JSONObject) jObject.get(key);
          }
        }
      }
      // key here is the last segment with any bracket index removed.
      jObject.put( key, value );
    } catch( JSONException e ) {

    }
  }

  /**
   * Joins segments 0 to currentIndex with dots and keeps their bracket text;
   * ["list[selected]","name"] with 0 gives "list[selected]", which is the key SelectionState is
   * asked about.
   */
  private String joinPath(String[] keys, int currentIndex) {
    String result = "";
    for( int ix = 0; ix <= currentIndex; ++ix ) {
      result += keys[ ix ];
      if( ix != currentIndex ) {
        result += ".";
      }
    }
    return result;
  }

  @Override
  public String toString() {
    // Returns null, not the text "null", when there is no data.
    return data == null ? null : data.toString();
  }

  public boolean has( String key ) {
    if( data == null ) {
      return false;
    }
    return data.has( key );
  }

  /**
   * Null data and an object that serialises to "{}" count as empty. If the object changes during
   * serialisation, the ConcurrentModificationException is logged and reported to Crashlytics, and
   * the method answers false.
   */
  public boolean isEmpty() {
    if( data == null ) {
      return true;
    }

    try {
      String str = data.toString();
      if( TextUtils.isEmpty( str ) ) {
        return true;
      }
      if( str.equalsIgnoreCase( "{}" ) ) {
        return true;
      }
    } catch( ConcurrentModificationException e ) {
      AppLog.debug(TAG, "Data.isEmpty() - JSONObject.toString() : ConcurrentModificationException : " + e.getMessage() );
      FirebaseCrashlytics.getInstance().recordException( e );
    }
    return false;
  }

  /**
   * True only for a JSONArray under key; a missing key or any other type gives false.
   */
  public boolean isArray( String key ) {
    try {
      if( data.has( key ) ) {
        Object o = data.get( key );
        if( o instanceof JSONObject ) {
          return false;
        }
        else if( o instanceof JSONArray ) {
          return true;
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "JSONException on getData : " + e.getMessage() );
    }
    return false;
  }

  /**
   * opt returns null for a missing key, so no exception can occur.
   */
  public boolean isString( String key ) {
    return data != null && data.opt( key ) instanceof String;
  }

  public boolean isNumber( String key ) {
    return data != null && data.opt( key ) instanceof Number;
  }

  /**
   * True only when the array has at least two entries and the first is an object, so a one-element
   * or empty array gives false.
   */
  public boolean isObjectArray( String key ) {
    try {
      if( data.has( key ) ) {
        Object o = data.get( key );
        if( o instanceof JSONObject ) {
           return false;
        }
        else if( o instanceof JSONArray ) {
          if( ((JSONArray) o).length() > 1 && ((JSONArray) o).opt(0) instanceof JSONObject) {
            return true;
          } else if (((JSONArray) o).length() > 1 && ((JSONArray) o).opt(0) instanceof String) {
            return false;
          }
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "JSONException on getData : " + e.getMessage() );
    }
    return false;
  }

  /**
   * Only the first entry is checked: an empty array or a first object gives false, a first string
   * gives true, and any other first entry, such as a number, gives false.
   */
  public boolean isStringArray( String key ) {
    try {
      if( data.has( key ) ) {
        Object o = data.get( key );
        if( o instanceof JSONObject ) {
          return false;
        }
        else if(o instanceof JSONArray ) {
          if( ((JSONArray) o).length() < 1 || ((JSONArray) o).opt(0) instanceof JSONObject) {
            return false;
          }
          if( ((JSONArray) o).length() < 1 || ((JSONArray) o).opt(0) instanceof String) {
            return true;
          }
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "JSONException on getData : " + e.getMessage() );
    }
    return false;
  }

  /**
   * For a dotted path, the parent JSON is fetched with getJsonAt and the last segment is tested
   * inside it; "form.items" reads "form" and then checks isArray("items").
   */
  public boolean isArrayPath( String path ){
    boolean isArray = false;

    if( data == null || path == null || path.isEmpty() ) {
      return isArray;
    }

    String[] pathSegment;

    String value;

    if(path.contains(".")) {
      pathSegment = path.split( "\\." );
      // The parent path is the input with its final ".segment" text removed.
      String p = path.replace( "."+pathSegment[pathSegment.length - 1], "" );
      value = getJsonAt( p );
      if(value != null && !value.isEmpty()) {
        JsonData pathValData = new JsonData(value);
        isArray = pathValData.isArray( pathSegment[pathSegment.length - 1] );
      }
    }else {
      isArray = isArray( path );
    }

    return isArray;
  }

  /**
   * A missing key makes get throw, which is logged and answered with false. JSON null, or any
   * value whose string form is "null" in any case, counts as null.
   */
  public boolean isNull( String key ) {
    if( data == null ) {
      return true;
    }
    try {
      Object o = data.get( key );
      if( o == JSONObject.NULL ) {
        return true;
      }
      if( o.toString().equalsIgnoreCase( "null" ) ) {
        return true;
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "JSONException = " + e.getMessage() );
    }
    return false;
  }

  /**
   * Returns null rather than an empty iterator when there is no data, so callers must check.
   */
  public Iterator<String> keys() {
    if( data == null ) {
      return null;
    }
    return data.keys();
  }

  /**
   * Counts keys by walking the iterator and gives 0 for null data.
   */
  public int size() {
    int count = 0;
    if( data == null ) {
      return 0;
    }
    Iterator<String> iterator = data.keys();
    while( iterator.hasNext() ) {
      count++;
      iterator.next();
    }
    return count;
  }

  /**
   * Resolves a path to a string, or "" when nothing is found. Example: "form.items[1].name" walks
   * form, picks element 1 of items and returns its name.
   */
  public String getValueAt( String key ) {
    if( data == null )
      return "";
    try {
      JSONObject jObject  = data;
      String path = key;
      String[] parsedKeys = path.split("\\.");
      key = "";
      int index = 0;
      for (int i = 0; i < parsedKeys.length; i++) {
        key = parsedKeys[i];
        if( key.contains("[") ) {
          int bx = key.indexOf( '[' );
          String indexStr = key.substring( bx + 1, key.length() - 1 );
          key = key.substring( 0, bx );

          if( ! StringUtils.isNumber( indexStr ) && indexStr.equalsIgnoreCase( "selected" ) ) {
            String actual_key = joinPath( parsedKeys, i );
            indexStr = SelectionState.getInstance().getSelectedIndex( actual_key );
            if( TextUtils.isEmpty( indexStr ) ) {
              return "";
            }
          }

          if( StringUtils.isNumber( indexStr ) ) {
            index = Integer.parseInt( indexStr );
          }
        }
        if (jObject.has(key)) {
          if( jObject.get( key ) instanceof JSONObject ) {
            jObject = ( JSONObject ) jObject.get( key );
          }
          else if( jObject.get( key ) instanceof JSONArray ) {
            JSONArray arr = jObject.getJSONArray( key );
            String nodeLast = parsedKeys[ parsedKeys.length - 1 ];
            String lastKey = "";
            if(nodeLast.contains("[")) {
              Pattern p = Pattern.compile("\\[[0-9]*\\]$");
              Matcher m = p.matcher(nodeLast);
              if (m.find()) {
                lastKey = nodeLast.replace(m.group(0), "");
              }
            }
            // A path ending on an array gives the indexed string for a string array when the path
            // ends with "]", and the array length for a string array otherwise. An indexed object
            // element gives its JSON, and any other case gives the length, e.g. "items" on a
            // three-element object array gives "3".
            if( ( path.matches( ".*\\[[0-9]*\\]$" ) && lastKey.equals( key ) ) || ( key.equals( nodeLast ) )) {
              if( arr.length() > 0 && arr.get( 0 ) instanceof String ) {
                if (path.endsWith( "]" )) {
                  return arr.getString( index );
                }else {
                  return arr.length()+"";
                }
              }else if(path.endsWith( "]" ) && nodeLast.contains( "[" ) && arr.get( index ) instanceof JSONObject ){
                return arr.get( index ).toString();
              }
              return arr.length()+"";
            }

            jObject = arr.getJSONObject( index );
          }
          else if( jObject.get( key ) instanceof String ) {
            // Double quotes are escaped with a backslash, so say "hi" becomes say \"hi\"; a string
            // met before the last segment is returned at once.
            return ( ( String ) jObject.get( key )).replaceAll("\"", "\\\\\"");
          }
        }
        else if (i>0){
          return "";
        }else {
          key = "";
        }
      }
      if( jObject.has( key ) ) {
        if( !TextUtils.isEmpty( key ) && jObject.get( key )!=null) {
          if (jObject.get( key ) instanceof String) {
            return ( ( String ) jObject.get( key ) ).replaceAll("\"", "\\\\\"");
          }

          // Whole doubles print without a fraction, so 3.0 becomes "3" while 2.5 stays "2.5".
          if (jObject.get( key ) instanceof Double) {
            Double d = ((Double) jObject.get( key ));
            if (d == Math.floor( d ) && !Double.isInfinite( d )) {
              return String.valueOf( d.intValue() );
            } else {
              return String.valueOf( d );
            }
          }

          return String.valueOf( jObject.get( key ) );
        }
        return "";
      }
      // Reached when the last segment led into an object, so the search key is not inside it and
      // that object's JSON is returned: "form" on {"form":{"x":1}} gives {"x":1}.
      if(!TextUtils.isEmpty( key )) {
        return jObject.toString();
      }
    } catch( JSONException e ) {

    }
    return "";
  }

  /**
   * Works like getValueAt but returns objects and arrays as JSON text. index starts at -1, so an
   * unbracketed final array comes back whole ("items" gives "[...]") while "items[0]" gives that
   * element. Missing segments are skipped without ending the walk.
   */
  public String getJsonAt( String key ) {
    if( data == null )
      return "";
    try {
      String nodeLast, lastKey;
      JSONObject jObject = data;
      String[] parsedKeys = key.split("\\.");
      String path = key;
      String lastFound = "";
      int index = -1;
      for (int i = 0; i < parsedKeys.length; i++) {
        key = parsedKeys[i];
        if( key.contains("[") ) {
          int bx = key.indexOf( '[' );
          String indexStr = key.substring( bx + 1, key.length() - 1 );
          key = key.substring( 0, bx );

          if( ! StringUtils.isNumber( indexStr ) && indexStr.equalsIgnoreCase( "selected" ) ) {
            String actual_key = joinPath( parsedKeys, i );
            indexStr = SelectionState.getInstance().getSelectedIndex( actual_key );
            if( TextUtils.isEmpty( indexStr ) ) {
              return "";
            }
          }

          if( StringUtils.isNumber( indexStr ) ) {
            index = Integer.parseInt( indexStr );
          }
        }

        if (jObject.has(key)) {
          if( jObject.get( key ) instanceof JSONObject ) {
            jObject = ( JSONObject ) jObject.get( key );
            if((i+1)==parsedKeys.length)
              return jObject.toString();
          }
          else if( jObject.get( key ) instanceof JSONArray ) {
            JSONArray arr = jObject.getJSONArray( key );
            nodeLast = parsedKeys[ parsedKeys.length - 1 ];
            lastKey ="";
            if(nodeLast.contains("[")) {
              Pattern p = Pattern.compile("\\[[0-9]*\\]$");
              Matcher m = p.matcher(nodeLast);
              if (m.find()) {
                lastKey = nodeLast.replace(m.group(0), "");
              }
            }
            if( ( path.matches( ".*\\[[0-9]*\\]$" ) && lastKey.equals( key ) ) || key.equals( nodeLast ) ) {
              if(index<0)
                return arr.toString();

              if( arr.length() > 0 && arr.get( 0 ) instanceof JSONObject ) {
                return arr.getJSONObject( index ).toString();
              }else if(arr.length()>0 && arr.get( 0 ) instanceof String){
                return arr.getString(index);
              }
            }
            else {
              jObject = arr.getJSONObject( index );
            }

          }
          else if( jObject.get( key ) instanceof String ) {
            return ( ( String ) jObject.get( key )).replaceAll("\"", "\\\\\"");
          }
          // If no key is ever found, lastFound stays empty; the lookup after the loop then
          // normally throws, and the catch makes the result "".
          lastFound = key;
        }
      }
      if( jObject.get( lastFound ) != null ) {
        if( jObject.get( lastFound ) instanceof String ) {
          return ( ( String ) jObject.get( lastFound )).replaceAll("\"", "\\\\\"");
        }

        if( jObject.get( lastFound ) instanceof Double ) {
          Double d=( (Double)jObject.get( lastFound ) );
          if( d == Math.floor( d ) && !Double.isInfinite( d ) ){
            return String.valueOf( d.intValue() );
          }else
            return String.valueOf( d );
        }

        return String.valueOf( jObject.get( lastFound ) );
      }
    } catch( JSONException e ) {

    }
    return "";
  }

  public boolean getBoolean( String key ) {
    if( data == null ) {
      return false;
    }
    return data.optBoolean( key );
  }

  /**
   * With null data the answer is false even when theDefault is true.
   */
  public boolean getBoolean( String key, boolean theDefault ) {
    if( data == null ) {
      return false;
    }
    return data.optBoolean( key, theDefault );
  }

  /**
   * defValue is used when the key is missing, and null data gives null.
   */
  public Dimension getDimension( String key, String defValue ) {
    if( data == null ) {
      return null;
    }
    String stringValue = data.optString( key, defValue );
    if( stringValue == null ) {
      return null;
    }
    return new Dimension( stringValue );
  }

  public List<JsonData> getChildren() {
    return getList( "children" );
  }

  /**
   * A missing key passes "NOTSET" as the raw value, together with defValue, to ColorValue.
   */
  public ColorValue getColorValue( String key, String defValue ) {
    if( data == null ) {
      return null;
    }
    return new ColorValue( data.optString( key, "NOTSET" ), defValue );
  }

  /**
   * The returned wrapper shares the nested JSONObject, so edits through it change this record.
   * Returns null when the key is missing or does not hold an object.
   */
  public JsonData getObject( String key ) {
    try {
      if( data.has( key ) == true ) {
        Object o = data.get( key );
        if( o instanceof JSONObject ) {
          return new JsonData(data.optJSONObject( key ));
        }
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "JSONException on getData : " + e.getMessage() );
    }
    return null;
  }

  /**
   * The objects held under the top-level keys, in key order; other values are left out.
   */
  public List<JsonData> toList() {
    List<JsonData> list = new ArrayList<>();
    if( data == null ) {
      return list;
    }
    Iterator<String> iterator = data.keys();
    while( iterator.hasNext() ) {
      JSONObject obj = data.optJSONObject( iterator.next() );
      if( obj != null ) {
        list.add( new JsonData( obj ) );
      }
    }
    return list;
  }

  public DataList getDataList( String key ) {
    return new DataList( getList( key ) );
  }

  /**
   * Returns the array at the end of a path as wrappers over its elements. It returns an empty list
   * when a segment is missing, a [selected] index has no selection, the path ends on an object, or
   * a JSONException occurs. Example: "form.items" returns one JsonData per item.
   */
  public List<JsonData> queryList( String path) {
    List<JsonData> list = new ArrayList<>();
    if (data == null) {
      return list;
    }
    try {
      String key, nodeLast, lastKey;
      JSONObject jObject = data;
      String[] parsedKeys = path.split("\\.");
      int index = 0;
      for (int i = 0; i < parsedKeys.length; i++) {
        key = parsedKeys[i];
        if (key.contains("[")) {
          int bx = key.indexOf('[');
          String indexStr = key.substring(bx + 1, key.length() - 1);
          key = key.substring(0, bx);

          if( !StringUtils.isNumber(indexStr) && indexStr.equalsIgnoreCase( "selected" )) {
            String actual_key = joinPath(parsedKeys, i);
            indexStr = SelectionState.getInstance().getSelectedIndex( actual_key );
            if (TextUtils.isEmpty(indexStr)) {
              return list;
            }
          }
          if(StringUtils.isNumber(indexStr)) {
            index = Integer.parseInt( indexStr );
          }
        }

        if ( !jObject.has(key) ) {
          return list;
        }
        if (jObject.get(key) instanceof JSONObject) {
          jObject = (JSONObject) jObject.get(key);
        }
        else if (jObject.get(key) instanceof JSONArray) {

          JSONArray arr = jObject.getJSONArray(key);
          nodeLast = parsedKeys[ parsedKeys.length - 1 ];
          lastKey ="";
          if(nodeLast.contains("[")) {
            Pattern p = Pattern.compile("\\[[0-9]*\\]$");
            Matcher m = p.matcher(nodeLast);
            if (m.find()) {
              lastKey = nodeLast.replace(m.group(0), "");
            }
          }
          if( ( path.matches( ".*\\[[0-9]*\\]$" ) && lastKey.equals( key ) ) || key.equals(nodeLast)) {
            // Puts the array under a temporary key so getList can convert it.
            return new JsonData("listData", arr).getList("listData");
          }
          jObject = arr.getJSONObject(index);
        }
      }
    }
    catch (JSONException e) {
    }

    return list;
  }

  /**
   * Each array position gives one entry, and a position that holds no object gives a wrapper with
   * null data, so the list size equals the array length. A missing or non-array key gives an empty
   * list, while null data gives null.
   */
  public List<JsonData> getList( String key ) {
    if( data == null ) {
      return null;
    }
    JSONArray dataArray = data.optJSONArray( key );
    List<JsonData> dataList = new ArrayList<>();

    if( dataArray != null ) {
      for( int i = 0; i < dataArray.length(); i++ ) {
        JsonData locData  = new JsonData( dataArray.optJSONObject( i ) );
        dataList.add( locData );
      }
    }
    return dataList;
  }

  /**
   * Maps each object in the array under key by its indexBy field: [{"id":"a"},{"id":"b"}] with
   * "id" gives a to the first object and b to the second. Values are reparsed copies, and a
   * repeated id keeps the later object. An element that is not an object or lacks the field stops
   * the loop, and the entries gathered so far are returned.
   */
  public HashMap<String, JsonData> indexBy( String key, String indexBy ) {
    HashMap<String, JsonData> dataList = new HashMap<>();
    if( data == null ) {
      return dataList;
    }
    if( !data.has( key ) ) {
      return dataList;
    }
    try {
      JSONArray arr = data.getJSONArray( key );
      for( int i = 0; i < arr.length(); i++ ) {
        JSONObject obj = arr.getJSONObject( i );
        dataList.put( obj.getString( indexBy ), new JsonData(obj.toString() ) );
      }
    } catch( JSONException e ) {
      AppLog.error( TAG, "getDataListAsString JSON Exception : " + e.getMessage() );
    }
    return dataList;
  }

  // The JSONArray stored under key as a String, or empty if there is none
  public String getArrayString( String key ) {
    // A value that is not an array is logged and gives "".
    if( data == null ) {
      return "";
    }
    if( !data.has( key ) ) {
      return "";
    }
    String json = "";
    try {
      JSONArray arr = data.getJSONArray( key );
      json = arr.toString();
    } catch( JSONException e ) {
      AppLog.error( TAG, "getDataListAsString JSON Exception : " + e.getMessage() );
    }
    return json;
  }

  /**
   * Null data returns -1 whatever def is; a missing or non-numeric value gives def.
   */
  public int getInt( String key, int def ) {
    if( data == null ) {
      return -1;
    }
    return data.optInt( key, def );
  }

  public String getString( String key ) {
    return getString( key, "" );
  }

  /**
   * Null data returns null, not defValue.
   */
  public String getString( String key, String defValue ) {
    if( data == null ) {
      return null;
    }
    return data.optString( key, defValue );
  }

  /**
   * A missing key gives 0, the optLong default, while null data gives -1.
   */
  public long getLong( String key ) {
    if( data == null ) {
      return -1;
    }
    return data.optLong( key );
  }

  /**
   * Returns the key name only when the object has exactly one key, otherwise "".
   */
  public String getOnlyKey() {

    JSONArray keys = data.names();
    if (keys==null){
      return  "";
    }
    else if(keys.length()==0 || keys.length()>1) {
      return  "";
    }
    else {
      return keys.optString( 0 );
    }
  }

  /**
   * Returns a list of strings based on a given key
   * @param key of data
   * @return returns a list of strings (specific for Strings)
   */
  public ArrayList<String> getStringList( String key ) {
    // Entries are read with optString, so numbers come back as their text; null data gives null.
    if( data == null ) {
      return null;
    }
    JSONArray arr = data.optJSONArray( key );
    ArrayList<String> dataList = new ArrayList<>();

    if( arr != null ) {
      for( int i = 0; i < arr.length(); i++ ) {
        dataList.add( arr.optString( i ) );
      }
    }
    return dataList;
  }

  /**
   * Gives -1.0 for null data, a missing key or a non-numeric value.
   */
  public Double getDouble( String key ) {
    if( data == null ) {
      return -1.0;
    }
    return data.optDouble( key, -1 );
  }

  public float getFloat( String key ) {
    // Parses the string form: empty or null gives 0, and non-numeric text makes Float.parseFloat
    // throw NumberFormatException.
    String val = getString( key, "" );
    return val != null && !TextUtils.isEmpty(val) ? Float.parseFloat( val ) : 0.0f ;
  }

  /**
   * The new array holds each item's own JSONObject; putListAtPath uses it to replace an array.
   */
  private JSONArray toJsonArray(List<JsonData> dataList) {
    JSONArray jsonArray = null;
    try {
      jsonArray = new JSONArray();
      for( JsonData data : dataList ) {
        jsonArray.put( data.data );
      }
    } catch( Exception e ) {
      AppLog.error( TAG, "JsonException in convertListDataToJsonArray : " + e.getMessage() );
    }
    return jsonArray;
  }

  /**
   * Makes a deep copy by serialising and parsing again; a parse failure prints the stack trace and
   * returns an empty object.
   */
  public JsonData copy() {
    JSONObject obj = new JSONObject();
    try {
       obj = new JSONObject(this.data.toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return new JsonData(obj);
  }

  /**
   * The test is on the key, not the value: an empty key, or one equal to "Transparent" in any
   * case, gives null. A missing value passes "NOTSET" to GradientSpec.
   */
  public GradientSpec getColor( String key ) {
    if( data == null ) {
      return null;
    }
    if( TextUtils.isEmpty( key ) == false && key.equalsIgnoreCase( "Transparent" ) == false ) {
      return new GradientSpec( data.optString( key, "NOTSET" ) );
    }
    return null;
  }

  /**
   * Wraps the given object without copying, and a null argument gives a wrapper with null data.
   */
  public JsonData( JSONObject data ) {
    this.data = data;
  }

  /**
   * putOpt stores nothing when jsonArr is null, leaving an empty object.
   */
  public JsonData( String name, JSONArray jsonArr ) {
    data = new JSONObject();
    try {
      data.putOpt( name, jsonArr );
    } catch( Exception e ) {
      AppLog.error( TAG, "Exception on Data(String name, JSONArray jsonArray): " + e.getMessage() );
    }
  }

  /**
   * Only text starting with "{" is parsed. Empty text or text starting otherwise, including an
   * array or leading whitespace, leaves data null, and a parse failure also sets it to null.
   */
  public JsonData( String dataString ) {
    if( TextUtils.isEmpty( dataString )  ) {
      return;
    }

    try {
      if( dataString.startsWith( "{" ) ) {
        data = new JSONObject( dataString );
      }
    } catch( Exception e ) {
      AppLog.error( TAG, "Exception on Data(String dataString): " + e.getMessage() );
      data = null;
    }
  }

  /**
   * put single value at a specified point in the DataStore
   * This assumes the key contains the full path to the value
   * @param key to yield value
   * @param value value to put at designate key
   */
  public static void putNested( String key, Object value ) {

    // The key is "<record name>.<path>": the first segment picks a DataStore record and the rest
    // is walked inside it. "profile.address.city" with "Paris" finds "profile", creates address if
    // missing and sets address.city. A key whose first dot is not after the first character does
    // nothing. value must be JsonData or String, since anything else fails the cast.
    int ix = key.indexOf( '.' );
    int lx = key.lastIndexOf( '.' );

    if( ix > 0 ) {
      String dataName = key.substring( 0, ix );
      String ogName   = key.substring( lx + 1 );
      String ngPath   = key.substring( ix + 1 );
      String[] path   = ngPath.split( "\\." );

      JsonData d = DataStore.getInstance().getData( dataName );
      int i = 0;
      for( String p : path ) {
        if( d != null) {
          // Missing plain segments are created as empty objects before stepping in, including the
          // last one, which is then overwritten.
          if(!d.has( p ) && !p.endsWith( "]" )) {
            d.putData( p, new JsonData() );
          }
          if( i == ( path.length - 1 ) && p.equals( ogName ) ) {
            if( value instanceof JsonData ) {
              d.putData( ogName, ( ( JsonData ) value ) );
            }
            else {
              d.putString( ogName, ( ( String ) value ) );
            }
          }
          else {
            // A segment such as "items[2]" steps into element 2 of that list; getList wraps the
            // stored objects, so writes reach the record in the store. The index must be numeric
            // and in range.
            if( p.endsWith( "]" ) ) {
              String listName = p.substring( 0, p.indexOf( '[' ) );
              int index = Integer.parseInt( p.substring( p.indexOf( '[' ) + 1, p.indexOf( ']' ) ) );
              d = d.getList( listName ).get( index );
            }
            else {
              d = d.getObject( p );
            }
          }
        }
        i++;
      }
    }
  }

  /**
   * Walks the path the same way as putNested, but the final key receives the list.
   */
  public static void putNestedList( String key, List<JsonData> value ) {

    int ix = key.indexOf( '.' );
    int lx = key.lastIndexOf( '.' );

    if( ix > 0 ) {
      String dataName = key.substring( 0, ix );
      String ogName   = key.substring( lx + 1 );
      String ngPath   = key.substring( ix + 1 );
      String[] path   = ngPath.split( "\\." );

      JsonData d = DataStore.getInstance().getData( dataName );
      int i = 0;
      for( String p : path ) {
        if( d != null) {
          if(!d.has( p ) && !p.endsWith( "]" )) {
            d.putData( p, new JsonData() );
          }
          if( i == ( path.length - 1 ) && p.equals( ogName ) ) {
            // Removing the key first makes putDataList start a fresh array, because otherwise it
            // would append to the old one.
            d.remove( p );
            d.putDataList( ogName, value );
          }
          else {
            if( p.endsWith( "]" ) ) {
              String listName = p.substring( 0, p.indexOf( '[' ) );
              int index = Integer.parseInt( p.substring( p.indexOf( '[' ) + 1, p.indexOf( ']' ) ) );
              d = d.getList( listName ).get( index );
            }
            else {
              d = d.getObject( p );
            }
          }
        }
        i++;
      }
    }
  }

  /**
   * nest data object in a object referenced by a dot separated root
   * @param root location path of where to nest
   */
  public void nestPath( String root ) {

    // Splits root on dots and wraps the data through nestKeys; an empty root leaves the data
    // unchanged.
    if( root.isEmpty() == false ) {
      List<String> s = new ArrayList<String>( Arrays.asList( root.split( "\\." ) ) );
      nestKeys( s );
    }
  }

  /**
   * nest data object in Stack of keys referenced by String list
   * @param keys keys to wrap the data in, outermost first; a key containing "[]" wraps it in an array
   */
  public void nestKeys( List<String> keys ) {

    // keys is reversed in place, so the caller's list comes back reversed. Wrapping starts from
    // the innermost key: ["a","b[]"] with data D gives {"a":{"b":[D]}}, and empty keys are
    // skipped.
    if( keys != null ) {

      if( keys.isEmpty() == false ) {

        Collections.reverse( keys );

        for( String s: keys ) {

          if( s.isEmpty() == false ) {
            JSONObject j = new JSONObject();

            try {
              if( s.contains( "[]" ) ) {
                JSONArray a = new JSONArray();
                a.put( data );
                j.put( s.replace( "[]", "" ), a );
              }
              else {
                j.put( s, data );
              }
            } catch( JSONException e ) {
              e.printStackTrace();
            }

            data = j;
          }
        }
      }
    }
  }

  /**
   * Does nothing for null data; a missing key is ignored.
   */
  public void remove( String key ) {
    if( data == null ) {
      return;
    }
    data.remove( key );
  }
}
