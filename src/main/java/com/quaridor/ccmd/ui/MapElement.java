/*
 * Shows a map component that places one marker for each data-bound list item, plus an optional
 * single latitude/longitude pair, and draws each pin from a rendered child component or a
 * downloaded bitmap. createViewInstance builds the MapView inside a PercentFrameLayout, wires the
 * camera, marker and map-click listeners, and stacks the optional "redo search" and "out of range"
 * overlays above it. rebuildMarkers reads coordinates from DataStore through the resolved
 * bindings, and populateMap then redraws the markers. The selection lives in SelectionState under
 * the binding plus "[selected]" and is cached per root and instance as "mapSelectedIndex". The
 * lastEvent string is shared state that gates region fetches, auto-selection and whether render
 * repopulates.
 */
package com.quaridor.ccmd.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import android.support.percent.PercentFrameLayout;

import com.quaridor.coremark.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.core.DataStore;
import app.core.JsonData;
import app.core.SelectionState;
import app.secure.AppLog;
import app.secure.GeoUtils;
import app.secure.ImageLoader;
import app.ui.ActionDispatcher;
import app.ui.UiUtils;
import app.ui.dynamic.ImageCdn;

import java.util.ArrayList;
import java.util.List;

public class MapElement extends UiComponent
{
    /**
     * Relative coordinate paths, resolved against each list item's key in rebuildMarkers and
     * against the component value in resolveValue.
     */
    protected String latitudeBinding;
    protected String longitudeBinding;
    /**
     * Absolute keys produced by resolveValue; they are indexed paths only when the component is
     * dynamic.
     */
    private String latitudeKey;
    private String longitudeKey;
    private String latitudeValue;
    private String longitudeValue;
    /**
     * Number of list items to iterate, parsed from the component value in resolveValue; zero means
     * no list markers.
     */
    private int markerCount;
    protected int defaultZoom;
    protected Boolean showCurrentLocation;
    private MapView mapView;
    private View redoView;
    private View pinView;
    private View selectedView;
    private View outOfRangeView;
    /**
     * Set only when the definition's "mapActions" is a single object rather than an array.
     */
    private JsonData mapActionElement;
    private JsonData elementData;
    private UiComponent redoSearchElement;
    private UiComponent pinElement;
    private UiComponent selectedPinElement;
    /**
     * Kept so every rebuild can rename selectedPinElement to base + "_Selected_" + index without
     * suffixes piling up.
     */
    private String selectedPinBaseName;
    private UiComponent outOfRangeElement;
    private String baseKey;
    private String imageSource;
    private String pinImageUrl;
    private Bitmap pinBitmap;
    private String selectedPinImageUrl = "";
    private Bitmap selectedPinBitmap;
    private Target pinTarget;
    private Target selectedPinTarget;
    private String pinImage = "";
    private String selectedPinImage = "";
    /**
     * Marker positions in draw order; a marker's tag is its position in this list.
     */
    private List<LatLng> latLngs = new ArrayList<LatLng>();
    private List<UiComponent> pinElements = new ArrayList<UiComponent>();
    private List<View> pinViews = new ArrayList<View>();
    /**
     * Parallel to latLngs, it maps each marker to a pinElements index, or to -1 for the default
     * pin. Example: with three items where item 1 has no coordinates, latLngs holds two points and
     * this list holds [0, 2], because pinElements gets an entry for every item.
     */
    private List<Integer> markerPinIndexes = new ArrayList<Integer>();
    /**
     * -1 means no marker is selected.
     */
    private int selectedIndex = -1;
    /**
     * Milliseconds the camera must stay idle before a region fetch runs.
     */
    private int autoSearchDelay = 2000;
    /**
     * Limit in meters on the larger visible span (see calculateVisibleDistance); readConfig
     * defaults it to 128000.
     */
    private int maxZoomOutDistance;
    private float zoomLevel = 14;
    private Handler handler;
    /**
     * Delayed fetch runnables posted to the main handler; a new gesture removes all of them, so
     * only the last idle period triggers a fetch.
     */
    private List<Runnable> pendingFetches;
    /**
     * Set by fetchDataForRegion and consumed by onCleared, so results of a region fetch do not
     * move the camera the user positioned.
     */
    private boolean fetchPending = false;
    /**
     * Tells updateCamera to refit to the markers; it is cleared after one fit.
     */
    private boolean needsCameraUpdate = false;
    /**
     * Holds "Initialized", "MapMoved", "MapClicked", "MarkerSelected", "DataChanged" or "Loaded",
     * and decides what the listeners and render do next.
     */
    private String lastEvent = "";
    public List<JsonData> mapActions = new ArrayList<JsonData>();

    @Override
    public JsonData getGestureAction(String gesture)
    {
        // The "MAP" gesture, matched case-insensitively, maps to the map's own action; every other
        // gesture goes to the base class.
        switch (gesture.toUpperCase())
        {
            case "MAP":
                return mapActionElement;
            default:
                return super.getGestureAction(gesture);
        }
    }

    @Override
    public boolean isLoadTriggered(String key)
    {
        // Reacts only to keys contained in binding + "[selected]". Because this is a substring
        // test, a key equal to the bare binding also matches.
        String selectKey = getBinding() + "[selected]";
        if (!selectKey.contains(key))
        {
            return false;
        }

        int selected = getSelectedIndex();

        // A change counts when the new index is valid, or when a map click cleared it. Example:
        // selectedIndex 2, user taps the map, the selection is removed, getSelectedIndex returns
        // -1, lastEvent is "MapClicked", so this returns true and caches "-1".
        if ((selected >= 0 || lastEvent == "MapClicked") && selectedIndex != getSelectedIndex())
        {
            // Caching the index lets withPreviousState restore it when the view is recreated or
            // the data is cleared.
            setCachedString(getRoot().getName(), instanceId, "mapSelectedIndex", "" + selected);
            return true;
        }


        return false;
    }

    @Override
    public boolean hasActions()
    {
        // Map actions count as actions even when the base class has none.
        if (mapActions.size() > 0 || mapActionElement != null)
        {
            return true;
        }
        return super.hasActions();
    }
    
    @Override
    public View createViewInstance(final CcmdActivity activity, JsonData elementData)
    {
        // "Initialized" is one of the events for which render repopulates the markers.
        lastEvent = "Initialized";

        final PercentFrameLayout frame = new PercentFrameLayout(activity);

        this.elementData = elementData;
        
        viewHolder = new ElementView(frame, this);

        this.setActivity(activity);

        // The main-thread handler is used to post debounced region fetches.
        handler = this.getActivity().getMainHandler();

        pendingFetches = new ArrayList<Runnable>();


        // Starts pin image downloads early so the bitmaps may be ready before markers are drawn;
        // markers drawn earlier fall back to ImageLoader.
        loadPinImages(activity);
        View view = activity.getLayoutInflater().inflate(R.layout.view_map, null);
        
        mapView = view.findViewById(R.id.mapView);
        // MapView needs its lifecycle calls forwarded by hand; onCreate and onResume here make it
        // initialize and draw.
        mapView.onCreate(null);
        MapsInitializer.initialize(this.getActivity());
        mapView.onResume();

        needsCameraUpdate = true; //When the view is created, gotta update the camera.

        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                // The built-in zoom controls, toolbar and rotate gestures are turned off; the
                // compass stays on.
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMapToolbarEnabled(false);
                googleMap.getUiSettings().setCompassEnabled(true);
                googleMap.getUiSettings().setRotateGesturesEnabled(false);

                final GoogleMap map = googleMap;

                // Centers on the stored current location when the tiles finish loading.
                // populateMap replaces this callback when there are markers, so the markers win.
                // Non-numeric coordinate strings make parseDouble throw.
                map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
                {
                    @Override
                    public void onMapLoaded()
                    {
                        JsonData currentLocation = DataStore.getInstance().getData("CurrentLocation");
                        if (currentLocation != null && currentLocation.isEmpty() == false)
                        {
                            LatLng mapCurrentLocation = new LatLng(Double.parseDouble(currentLocation.getString("latitude")), Double.parseDouble(currentLocation.getString("longitude")));
                            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(mapCurrentLocation, zoomLevel);
                            map.moveCamera(location);
                        }
                    }
                });
                // showCurrentLocation is an unboxed Boolean. The my-location layer turns on only
                // when fine-location permission is already granted.
                if (showCurrentLocation && ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                {
                    map.setMyLocationEnabled(showCurrentLocation);
                    map.getUiSettings().setMyLocationButtonEnabled(true);
                }

                map.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener()
                {
                    @Override
                    public void onCameraMoveStarted(int i)
                    {
                        // Only user gestures and API animations count as a move. Developer moves
                        // such as moveCamera in updateCamera do not set "MapMoved", so the idle
                        // listener ignores the programmatic fit.
                        if ((i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || i == GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION) && handler != null )
                        {
                            lastEvent = "MapMoved";
                            // cancel pending region fetches
                            for (Runnable r : pendingFetches)
                            {
                                handler.removeCallbacks(r);
                            }

                            pendingFetches.clear();
                        }
                    }
                });

                map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
                {
                    @Override
                    public void onCameraIdle()
                    {
                        if (lastEvent != "MapMoved")
                        {
                            return; //We do not care if the updates are happening.
                        }


                        VisibleRegion vr = map.getProjection().getVisibleRegion();

                        // Stores the current visible bounds on the frame's tag, so code holding
                        // the view can read the region the map shows.
                        frame.setTag(R.id.maplatlongBounds, vr.latLngBounds);

                        float calculatedDistance = calculateVisibleDistance(vr);
                        
                        // The out-of-range overlay is shown while the visible span exceeds
                        // maxZoomOutDistance, and hidden otherwise.
                        if (outOfRangeElement != null && outOfRangeView != null)
                        {
                            if (calculatedDistance > maxZoomOutDistance)
                            {
                                outOfRangeView.setVisibility(View.VISIBLE);
                            }
                            else
                            {
                                outOfRangeView.setVisibility(View.INVISIBLE);
                            }
                        }

                        // With a redo-search element, a fetch waits for the user to tap it. The
                        // overlay appears only when the span is within the limit, and the return
                        // skips the automatic fetch.
                        if (redoSearchElement != null)
                        {
                            if (redoView != null)
                            {
                                if (calculatedDistance < maxZoomOutDistance)
                                {
                                    showRedoSearch();
                                }
                                else
                                {
                                    hideRedoSearch();
                                }
                            }
                            return;
                        }



                        if (handler == null)
                        {
                            return;
                        }

                        // Debounced fetch: with autoSearchDelay 2000, panning again within two
                        // seconds removes this runnable in onCameraMoveStarted before it runs.
                        if (calculatedDistance < maxZoomOutDistance)
                        {
                            Runnable displayRunnable = new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    fetchDataForRegion();
                                }
                            };
                            pendingFetches.add(displayRunnable);
                            handler.postDelayed(displayRunnable, autoSearchDelay);
                        }
                        else
                        {
                            // Zoomed out past the limit, the markers are removed and the lists
                            // reset; clearMarkers also flags a camera refit for the next
                            // population.
                            map.clear();
                            clearMarkers();
                        }

                    }
                });

                // Returning true consumes the click, so the map's default marker behavior does not
                // run.
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener()
                {
                    @Override
                    public boolean onMarkerClick(Marker marker)
                    {
                        handleMarkerClick(marker);
                        return true;
                    }
                });

                map.setOnMapClickListener(new GoogleMap.OnMapClickListener()
                {
                    @Override
                    public void onMapClick(LatLng latLng)
                    {
                        handleMapClick();
                    }
                });

                // markerCount was set by resolveValue before the view was created, so existing
                // data is drawn as soon as the map is ready.
                if (markerCount > 0)
                {
                    populateMap(googleMap);
                }
            }
        });

        frame.addView(view);

        // Overlays are added after the map view so they sit above it in the frame; the redo view
        // stays GONE until the camera goes idle.
        if (redoSearchElement != null)
        {
            redoView = redoSearchElement.createViewInstance(activity, elementData);
            redoView.setVisibility(View.GONE);
            frame.addView(redoView);
        }

         if (outOfRangeElement != null)
        {
            outOfRangeView = outOfRangeElement.createViewInstance(activity, elementData);
            outOfRangeView.setVisibility(View.INVISIBLE);
            frame.addView(outOfRangeView);
        }
        
        // When a btn_recenter drawable exists in the package, it is applied to a child of the
        // MapView found by a fixed id, if that child is present.
        if (showCurrentLocation)
        {
            int resId = getActivity().getResources().getIdentifier("btn_recenter", "drawable", getActivity().getPackageName());
            if (resId != 0)
            {
                ImageView imageRecenter = (ImageView)mapView.findViewById(Integer.parseInt("2"));
                if(imageRecenter != null)
                    imageRecenter.setImageResource(R.drawable.btn_recenter);
            }
          
        }

        // Restores the cached selection; only a positive cached index is applied, otherwise
        // selectedIndex stays at its current value.
        if (elementData.has("withPreviousState"))
        {
            if (elementData.getString("withPreviousState").equalsIgnoreCase("true"))
            {
                Integer lastIndex = getCachedInt(getRoot().getName(), instanceId, "mapSelectedIndex");

                if (lastIndex != null && lastIndex > 0)
                {
                    selectedIndex = lastIndex;
                }
            }
        }
        
        updateView(elementData);

        if (pinElement != null)
        {
            // Builds a view from a copy of the pin definition, separate from the per-item pin
            // views built in rebuildMarkers.
            pinView = createElementView(new JsonData(pinElement.getDefinitionCopy().toString()));
        }


        return viewHolder.getView();
    }



    /**
     * Measures the visible area in meters: one distance between the midpoints of the near and far
     * edges (vertical span), one between the midpoints of the right and left edges (horizontal
     * span), and returns the larger. Example: a view 10 km tall and 6 km wide returns about 10000.
     */
    private float calculateVisibleDistance(VisibleRegion vr)
    {
        float[] distances = new float[2];
        LatLng farRight = vr.farRight;
        LatLng farLeft = vr.farLeft;
        LatLng nearRight = vr.nearRight;
        LatLng nearLeft = vr.nearLeft;

        //calculate the distance between the center of near and far
        Location.distanceBetween((nearRight.latitude + nearLeft.latitude) / 2, (nearRight.longitude + nearLeft.longitude) / 2, (farRight.latitude + farLeft.latitude) / 2, (farRight.longitude + farLeft.longitude) / 2, distances);

        // distanceBetween writes the geodesic distance in meters to index 0 and, because the array
        // has length 2, the initial bearing to index 1.
        float distance = distances[0];

        float[] distances2 = new float[2];

        //calculate the distance between the center of right and left
        Location.distanceBetween((farRight.latitude + nearRight.latitude) / 2, (farRight.longitude + nearRight.longitude) / 2, (farLeft.latitude + nearLeft.latitude) / 2, (farLeft.longitude + nearLeft.longitude) / 2, distances2);

        float distance2 = distances2[0];

        if (distance > distance2)
        {
            return distance;
        }

        return distance2;
    }


    /**
     * Clears the selection, fills the map actions if needed, and dispatches the "MAP" gesture
     * unless no map action is configured.
     */
    private void handleMapClick()
    {
        // Set before the selection is removed, so isLoadTriggered counts the drop to -1 as a
        // change.
        lastEvent = "MapClicked";
        String selectKey = getBinding();
        SelectionState.getInstance().removeSelection(selectKey + "[selected]");
        // Actions are re-read from the definition whenever either form of map action is missing.
        if (mapActions == null || mapActions.size() == 0 || mapActionElement == null)
        {
            initActions(getDefinitionCopy());
        }
        
        List<JsonData> list = getActionList("MAP");
        JsonData key = getGestureAction("MAP");
        // Returns early only for a non-null empty list with no action object; a null list still
        // dispatches.
        if (list != null && list.size() <= 0 && key == null)
        {
            return;
        }
        
        ActionDispatcher.dispatch(this, "MAP", getActivity(), viewHolder.getView());
      
    }

    private void handleMarkerClick(Marker marker)
    {
        if (mapActions == null || mapActions.size() == 0 || mapActionElement == null)
        {
            initActions(getDefinitionCopy());
        }

        // The tag is the marker's position string set in populateMap, for example "3"; it becomes
        // the selected index.
        String label = (String) marker.getTag();

        if (!TextUtils.isEmpty(label))
        {
            selectIndex(label);
        }
    }
    
    private void hideRedoSearch()
    {
        if(redoSearchElement != null && redoSearchElement.getViewHolder() != null)
        {
            redoSearchElement.setHidden();
        }
    }

    private void showRedoSearch()
    {
         if(redoSearchElement != null && redoSearchElement.getViewHolder() != null)
         {
            redoSearchElement.expand();
         }    
    } 

    /**
     * Marks the binding key as changed with "no", then runs a "FetchDataForMapRegion" command that
     * targets this component by name. fetchPending tells the next onCleared to keep the current
     * camera.
     */
    private void fetchDataForRegion()
    {
        DataStore.getInstance().recordChange(getBindingKey(), "no");
        String definition = "{\"cmd\":\"FetchDataForMapRegion\",\"target\":\"" + getName() + "\"}";
        new ActionRunner(this, new JsonData(definition), this.getActivity(), getViewHolder().getView()).execute(null);
        fetchPending = true;
    }

    @Override
    protected void initActions(JsonData definition)
    {
        // Base actions are set up first; the map-specific actions are then replaced from the same
        // definition.
        super.initActions(definition);

        if (mapActions != null)
        {
            mapActions.clear();
        }

        if (definition.has("mapActions"))
        {
            // An array fills mapActions, and an object fills mapActionElement. Without
            // "mapActions" the list is left empty and mapActionElement keeps its earlier value.
            if (definition.isArray("mapActions"))
            {
                mapActions = definition.getList("mapActions");
            }
            else
            {
                mapActionElement = definition.getObject("mapActions");
            }
        }

    }

    @Override
    public void resolveValue()
    {
        super.resolveValue();

        // A dynamic component resolves the list and coordinate bindings against its indexed value
        // path; a static one uses them as written.
        if (isDynamic())
        {
            baseKey = UiUtils.resolveIndexedPath(getValue(), getBinding());
            latitudeKey = UiUtils.resolveIndexedPath(getValue(), latitudeBinding);
            longitudeKey = UiUtils.resolveIndexedPath(getValue(), longitudeBinding);
        }
        else
        {
            baseKey = getBinding();
            latitudeKey = latitudeBinding;
            longitudeKey = longitudeBinding;
        }

        if (!TextUtils.isEmpty(latitudeKey))
        {
            latitudeValue = DataStore.getInstance().getValue(latitudeKey);
        }

        if (!TextUtils.isEmpty(longitudeKey))
        {
            longitudeValue = DataStore.getInstance().getValue(longitudeKey);
        }

        // The component value is the item count as text; for example "5" makes rebuildMarkers look
        // up indexes 0 to 4.
        String countValue = this.value;

        if (!TextUtils.isEmpty(countValue))
        {
            try
            {
                markerCount = Integer.parseInt(countValue);
            }
            catch (NumberFormatException e)
            {
                // A non-numeric count keeps the earlier markerCount.
                AppLog.error("MapElement_", "NumberFormatException : " + e.getMessage());
            }
        }
        else
        {
            markerCount = 0;
        }
    }

    /**
     * Resets the marker lists and the selection and flags a refit, so the next population fits the
     * camera to new data.
     */
    public void clearMarkers()
    {
        latLngs.clear();
        pinElements.clear();
        pinViews.clear();
        pinView = null;
        selectedView = null;
        selectedIndex = -1;
        needsCameraUpdate = true;
    }

    @Override
    public void onRemoved(String binding)
    {
        if (getViewHolder() == null) return;

        // A change to the selection key re-renders. "MarkerSelected" is one of the events render
        // repopulates for, so a cleared selection is redrawn too.
        if (isLoadTriggered(binding))
        {
            lastEvent = "MarkerSelected";
            render();
        }
    }

    @Override
    public void onCleared(String key)
    {
        if (getViewHolder() == null) return;

        // Re-enables the my-location layer, in case permission was granted since the map was
        // created.
        enableMyLocation();

        if (isBoundTo(key) && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    // Runs on the UI thread because it changes views and the map state.
                    elementData.putBoolean("isFirstTimePageLoad", true);
                    lastEvent = "DataChanged";
                    hideRedoSearch();

                    // Chooses whether to refit the camera: data cleared after this component's own
                    // region fetch keeps the user's camera, and any other reload refits. With no
                    // pin elements yet, the flag is left as it was.
                    if (!pinElements.isEmpty())
                    {
                        if(fetchPending)
                        {
                            needsCameraUpdate = false;
                            fetchPending = false;
                        }
                        else
                        {
                            needsCameraUpdate = true;
                        }
                    }
                   if (elementData.has("withPreviousState"))
                    {
                        if (elementData.getString("withPreviousState").equalsIgnoreCase("true"))
                        {
                            Integer lastIndex = getCachedInt(getRoot().getName(), instanceId, "mapSelectedIndex");

                            if (lastIndex != null && lastIndex > 0)
                            {
                                // Re-applies the cached selection, which also dispatches the CLICK
                                // action through selectIndex.
                                selectIndex(lastIndex.toString());
                            }
                        }
                    }
                    updateView(elementData);
                }
            });
        }
    }

    public MapElement(JsonData definition, UiComponent parent)
    {
        super(definition, parent);
        // The configuration is read after the base constructor, so getBinding and createComponent
        // are usable.
        readConfig(definition);
    }

    private int getSelectedIndex()
    {
        String key = getBinding() + "[selected]";

        // An empty entry means nothing is selected (-1); non-numeric text makes parseInt throw.
        String indexText = SelectionState.getInstance().getSelectedIndex(key);
        if (!TextUtils.isEmpty(indexText))
        {
            int index = Integer.parseInt(indexText);
            return index;
        } 
       
        
        return -1;
    }

    private void readConfig(JsonData definition)
    {
        defaultZoom = definition.getInt("defaultZoomLevel", 10);
        // showCurrentLocation is stored boxed and unboxed later in the map callbacks.
        showCurrentLocation = definition.getBoolean("showCurrentLocation");
        latitudeBinding = definition.getString("latitudeBinding");
        longitudeBinding = definition.getString("longitudeBinding");
        imageSource = definition.getString("imageSource");

        if (definition.has("mapRedoSearchElement"))
        {
            redoSearchElement = createComponent(definition.getObject("mapRedoSearchElement"), this);
        }

        maxZoomOutDistance = definition.getInt("maxZoomOutDistance", 128000);
        pinImage = definition.getString("pinImage");
        selectedPinImage = definition.getString("selectedPinImage");

        // With imageSource "URL" the pin strings are used directly as URLs; any other source has
        // them turned into URLs by ImageCdn.
        if (imageSource.equalsIgnoreCase("URL"))
        {
            pinImageUrl = pinImage;
            selectedPinImageUrl = selectedPinImage;
        }
        else
        {
            pinImageUrl = ImageCdn.imageUrl(imageSource, pinImage);
            selectedPinImageUrl = ImageCdn.imageUrl(imageSource, selectedPinImage);
        }
 

        if (definition.has("pinElement"))
        {
            pinElement = createComponent(new JsonData(definition.getString("pinElement")), this);                
        }

        if (definition.has("selectedPinElement"))
        {
            String selPinDef = definition.getString("selectedPinElement");
            // Every occurrence of the binding in the selected-pin definition gains "[selected]",
            // so its fields read the selected item. For example, "Stores.list" becomes
            // "Stores.list[selected]".
            selPinDef = selPinDef.replace(getBinding(), getBinding() + "[selected]");
            selectedPinElement = createComponent(new JsonData(selPinDef), this);
            selectedPinBaseName = selectedPinElement.getName();
        }

        if (definition.has("autoSearchDelay"))
        {
            String delay = definition.getString("autoSearchDelay");

            if (!TextUtils.isEmpty(delay))
            {
                // An empty delay string keeps the 2000 ms default.
                autoSearchDelay = GeoUtils.parseInt(delay);
            }
        }

        if (definition.has("mapOutOfRangeInfoElement")) 
        {
            JsonData outOfRangeDefinition = new JsonData(definition.getString("mapOutOfRangeInfoElement"));
            outOfRangeElement = createComponent(outOfRangeDefinition, this);
        }
    }

    private void loadPinImages(CcmdActivity activity)
    {
        if (pinBitmap == null)
        {
            // Picasso holds a Target only weakly, so keeping the target in a field stops it from
            // being collected before the bitmap arrives. On failure the bitmap stays null, and
            // icons are loaded per marker instead.
            pinTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    pinBitmap = bitmap;
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            };
            Picasso.get().load(pinImageUrl).into(pinTarget);
        }

        // The selected pin is downloaded only when a URL for it is configured.
        if (selectedPinBitmap == null && !TextUtils.isEmpty(selectedPinImageUrl))
        {
            selectedPinTarget = new Target()
            {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
                {
                    selectedPinBitmap = bitmap;
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable)
                {
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable)
                {

                }
            };
            Picasso.get().load(selectedPinImageUrl).into(selectedPinTarget);
        }
    }

    private MapView findMapView()
    {
        // Falls back to looking up the map view by id in the frame when the field has been nulled.
        if (mapView != null)
            return mapView;

        PercentFrameLayout holder = (PercentFrameLayout) viewHolder.getView();
        if (holder != null)
            return holder.findViewById(R.id.mapView);

        return null;
    }

    private void enableMyLocation()
    {
        MapView mapView = this.findMapView();

        if (mapView != null)
        {
            // Map calls need a ready GoogleMap, so the work waits for the async callback.
            mapView.getMapAsync(new OnMapReadyCallback()
            {
                @Override
                public void onMapReady(GoogleMap googleMap)
                {
                    if (showCurrentLocation && ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                    {
                        googleMap.setMyLocationEnabled(showCurrentLocation);
                        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
                    }
                }
            });
        }
    }

    /**
     * Builds a child component from the JSON and inflates its view with this map's element data.
     */
    private View createElementView(JsonData elementJson)
    {
        UiComponent element = createComponent(elementJson, this);
        View elementView = element.createViewInstance(getActivity(), elementData);
        return elementView;
    }

    private LatLngBounds buildBounds()
    {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        LatLngBounds bounds = null;

        // Building with no points throws; the exception is caught and null is returned, and
        // updateCamera checks for null before using the bounds.
        try
        {
            for (LatLng latLng : latLngs)
            {
                builder.include(latLng);
            }
            bounds = builder.build();
        }
        catch (Exception error)
        {

        }

        return bounds;
    }

    private void rebuildMarkers()
    {
        // Re-resolves the bindings first, so keys, coordinates and markerCount reflect the current
        // data.
        resolveValue();
        latLngs.clear();
        pinElements.clear();
        pinViews.clear();
        markerPinIndexes.clear();
        selectedView = null;
        selectedIndex = -1;


        // A standalone point is added when there is no list binding, or when the binding already
        // points at a selected item. Its pin index of -1 gives it the default pin.
        if ((TextUtils.isEmpty(baseKey) || baseKey.endsWith("[selected]")) &&
                !TextUtils.isEmpty(latitudeValue) &&
                !TextUtils.isEmpty(longitudeValue))
        {
            latLngs.add(new LatLng(Double.parseDouble(latitudeValue), Double.parseDouble(longitudeValue)));
            markerPinIndexes.add(-1);
        }


        if (!TextUtils.isEmpty(baseKey) && markerCount > 0)
        {
            // The list name is the last segment of the binding; for example "Stores.results" gives
            // "results". Its current index is set to i before each item's paths are resolved.
            String listName = getBinding().substring(getBinding().lastIndexOf(".") + 1);
            String elementKey = null;
            String latValue = null;
            String lngValue = null;


            for (int i = 0; i < markerCount; i++)
            {
                SelectionState.getInstance().setCount(listName, i);
                elementKey = baseKey + "[" + i + "]";
                String latKey = UiUtils.resolveIndexedPath(elementKey, latitudeBinding);
                latValue = DataStore.getInstance().getValue(latKey);
                String lngKey = UiUtils.resolveIndexedPath(elementKey, longitudeBinding);
                lngValue = DataStore.getInstance().getValue(lngKey);

                // Items without both coordinates get no marker. A pin element is still created for
                // them below, so pinElements stays indexed by item.
                if (!TextUtils.isEmpty(latValue) && !TextUtils.isEmpty(lngValue))
                {
                    latLngs.add(new LatLng(Double.parseDouble(latValue), Double.parseDouble(lngValue)));
                    markerPinIndexes.add(pinElement != null ? pinElements.size() : -1);
                }

                if (pinElement != null)
                {                   
                    UiComponent element = createComponent(new JsonData(pinElement.getDefinitionCopy().toString()), this);               

                    // The "_i" suffix gives each per-item pin component a distinct name.
                    element.setName(element.getName() + "_" + i);
                    pinElements.add(element);
                    pinViews.add(element.createViewInstance(getActivity(), elementData));
                    element.setPath(elementKey);
                }
            }
        }
        // The selection is tracked only when a selected-pin image or component is configured.
        if (!TextUtils.isEmpty(selectedPinImage) || selectedPinElement != null)
        {
            selectedIndex = getSelectedIndex();
            
            if(autoSelect)
            {
                // With autoSelect, the first item is selected unless this rebuild follows a marker
                // selection or a map click. selectIndex also caches the index and dispatches
                // CLICK.
                if (lastEvent != "MarkerSelected" && lastEvent != "MapClicked" && selectedIndex == -1)
                {
                    selectedIndex = 0;
                    selectIndex("0");
                }
            }

            if(selectedPinElement != null)
            {                
                selectedPinElement.setName(selectedPinBaseName + "_Selected_" + selectedIndex);
                selectedView = selectedPinElement.createViewInstance(getActivity(), elementData);
                // Points the selected-pin component at the selected item's path, for example
                // baseKey + "[2]".
                String elementKey = baseKey + "[" + selectedIndex + "]";
                selectedPinElement.setPath(elementKey);
            }
        }
    }

    private void selectIndex(String selectedIndex)
    {
        // The index is cached for withPreviousState, written to SelectionState as
        // "binding[selected]:index", and the component's CLICK action is then dispatched.
        setCachedString(getRoot().getName(), instanceId, "mapSelectedIndex", "" + selectedIndex);
        SelectionState.getInstance().applySelection(getBinding() + "[selected]:" + selectedIndex);
        ActionDispatcher.dispatch(this, "CLICK", getActivity(), viewHolder.getView());
    }

    private void setSelectedMarkerIcon(Marker marker, int index)
    {
        // Tries in order: the rendered selected-pin component, the preloaded selected bitmap, then
        // an async icon load from the URL.
        if (selectedPinElement != null && selectedView != null)
        {
            Bitmap preRenderedBitmap = UiUtils.captureView(selectedPinElement, selectedView);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(preRenderedBitmap));
        }
        else
        {
            if (selectedPinBitmap != null)
            {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(selectedPinBitmap));
            }
            else
            {
                ImageLoader.getInstance().loadMarkerIcon(selectedPinImageUrl, marker);
            }
        }
    }

    private void setMarkerIcon(Marker marker, int index)
    {

        // Example: markerPinIndexes [-1, 0, 1] gives marker 0 (the standalone point) the default
        // pin, and marker 1 the captured image of pinViews[0].
        int pinIndex = index < markerPinIndexes.size() ? markerPinIndexes.get(index) : -1;
        if (pinIndex >= 0 && pinIndex < pinElements.size() && pinIndex < pinViews.size())
        {
            Bitmap preRenderedBitmap = UiUtils.captureView(pinElements.get(pinIndex), pinViews.get(pinIndex));
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(preRenderedBitmap));
        }
        else
        {

            if (pinBitmap != null)
            {
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(pinBitmap));
            }
            else
            {
                ImageLoader.getInstance().loadMarkerIcon(pinImageUrl, marker);
            }
        }
    }

    /**
     * Runs only when a refit is flagged. One point is centered at zoomLevel, several points are
     * fitted within bounds plus padding, and with no points the camera stays put; the flag is
     * cleared in every case.
     */
    private void updateCamera(GoogleMap map)
    {
        if (!needsCameraUpdate)
            return;

        if (latLngs.size() == 1)
        {
            CameraUpdate location = CameraUpdateFactory.newLatLngZoom(new LatLng(latLngs.get(latLngs.size() - 1).latitude, latLngs.get(latLngs.size() - 1).longitude), zoomLevel);
            map.moveCamera(location);
        }


        if (latLngs.size() > 1)
        {
            LatLngBounds bounds = buildBounds();
            int padding = (int) getActivity().getResources().getDimension(R.dimen.map_padding);

            if (bounds != null)
            {
                // Bounds with padding need the map laid out; this runs from onMapLoaded, after
                // layout.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
                map.moveCamera(cu);
            }
        }

        needsCameraUpdate = false;
    }

    private void populateMap(GoogleMap map)
    {
        rebuildMarkers();


        // Removes every existing marker before the rebuilt list is drawn, so no stale markers
        // remain.
        map.clear();


        if (latLngs.size() > 0)
        {
            // Replaces the current-location callback from createViewInstance. The camera is then
            // fitted only after tiles load, and lastEvent becomes "Loaded" so later render calls
            // do nothing.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback()
            {
                @Override
                public void onMapLoaded()
                {
                    updateCamera(map);
                    lastEvent = "Loaded";
                }
            });

            if (latLngs.size() >= 1)
            {
                for (int i = 0; i < latLngs.size(); i++)
                {
                    MarkerOptions mark = new MarkerOptions().position(latLngs.get(i));
                    Marker marker = map.addMarker(mark);
                    // The tag is read back in handleMarkerClick to select this index.
                    marker.setTag("" + i);

                    // selectedIndex is compared with the marker's position in latLngs.
                    if (selectedIndex != -1 && i == selectedIndex)
                    {
                        setSelectedMarkerIcon(marker, i);
                    }
                    else
                    {
                        setMarkerIcon(marker, i);
                    }
                }
            }

        }
    }

    private void attachMapCallback(MapView mapView)
    {
        if (mapView == null)
        {
            return;
        }

        // Populating waits for the async map, so it always has a ready GoogleMap.
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap googleMap)
            {
                populateMap(googleMap);
            }
        });
    }

    @Override
    public void render()
    {
        // Repopulates only after creation, a data reset or a selection change; camera moves, map
        // clicks and "Loaded" leave the markers as they are.
        if (lastEvent.equalsIgnoreCase("Initialized") ||
                lastEvent.equalsIgnoreCase("DataChanged") ||
                lastEvent.equalsIgnoreCase("MarkerSelected"))
        {
            if (mapView != null)
            {
                attachMapCallback(mapView);
            }
            else
            {
                PercentFrameLayout holder = (PercentFrameLayout) viewHolder.getView();

                if (holder != null)
                {
                    attachMapCallback((MapView) holder.findViewById(R.id.mapView));
                }
            }
        }
    }

    @Override
    public void clearView()
    {
        try
        {
            // Skipped while the activity is finishing or once the view is gone; mapView is nulled
            // below, so later calls do nothing.
            if (mapView != null && !getActivity().isFinishing() && viewHolder != null && viewHolder.getView() != null)
            {
                // Get the parent view
                PercentFrameLayout holder = (PercentFrameLayout) viewHolder.getView();

                if (holder != null)
                {
                    // Remove the MapView from its parent.
                    mapView.onPause();
                    mapView.onDestroy();
                    holder.removeView(mapView);
                    mapView = null;
                }

                latLngs.clear();
                pinElements.clear();
                pinViews.clear();
                pinView = null;
                selectedView = null;
                selectedIndex = -1;
                needsCameraUpdate = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public List<JsonData> getActionList(String gesture)
    {
        // The "MAP" gesture, matched case-insensitively, returns the map action list; every other
        // gesture defers to the base class.
        switch (gesture.toUpperCase())
        {
            case "MAP":
                return mapActions;
            default:
                return super.getActionList(gesture);
        }
    }

    @Override
	public boolean isBoundTo(String binding) 
	{
		boolean isMatch = super.isBoundTo(binding);
		// Besides the base match, the component counts as bound when the binding's first dotted
		// segment appears anywhere in the pin or selected-pin definition text. For example,
		// "Cart.total" matches if "Cart" occurs in the pinElement JSON.
		String[] list = binding.split("\\.");

        if(!TextUtils.isEmpty(getDefinition().getString("pinElement")))
        {
            if(getDefinition().getString("pinElement").contains(list[0]))
            {
                return true;
            }
        }

        if(!TextUtils.isEmpty(getDefinition().getString("selectedPinElement")))
        {
            if(getDefinition().getString("selectedPinElement").contains(list[0]))
            {
                return true;
            }
        }

		return isMatch;
	}
}
