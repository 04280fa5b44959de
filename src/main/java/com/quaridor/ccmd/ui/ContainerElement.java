/*
 * Base for UI components that hold child components built from the definition's child entries and
 * choose how to build their own view from the binding, carousel and parent-link settings. The
 * constructor loads the children, with entries that carry selectedElement placed last, then reads
 * the carousel or scrollSnap flag and the padding, and links a named scroll element so that
 * element records this container as its parent. When bound, the first child becomes a template
 * that getOrCreateChild clones once per recycled View and caches in viewChildren. Most lifecycle
 * calls (activity, path, refresh, clearView, visibility checks, current index) are handled by the
 * container and then forwarded to each child. Subclasses supply the three concrete view factories.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import app.core.JsonData;
import app.secure.Dimension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public abstract class ContainerElement extends UiComponent {

  /**
   * Live child list: loadChildren fills it in the constructor, getOrCreateChild appends clones to
   * it, and a bound container empties it when it takes the template.
   */
  private List<UiComponent> children = new ArrayList<>();
  /**
   * Set from the first child when a bound view is built; getOrCreateChild copies this element's
   * definition, so it has to be set before that call.
   */
  private UiComponent templateElement;
  protected boolean carousel;
  protected boolean loadMoreEnabled = true;

  protected int firstChild;
  protected int pageCount;
  protected String selectedChild;
  protected int orientation;
  /**
   * Stays -1 until selectChild records a child's instance id; getProperty uses it to find the
   * selected child.
   */
  protected int selectedChildInstanceId = -1;

  /**
   * Written only by setRequestedIndex, which also reports it to onSelectionChanged.
   */
  protected int requestedIndex = -1;

  /**
   * Empty until it is read from the scrollElement key; resolveScrollElement reads the key only
   * while this is still empty.
   */
  protected String scrollElementId = "";

  protected List<UiComponent> detachedChildren = new ArrayList<>();
  /**
   * Maps each recycled View to the child cloned for it, so a View that is reused gets the same
   * child back instead of a new clone.
   */
  protected HashMap<View, UiComponent> viewChildren = new HashMap<>();

  protected ContainerElement scrollElement ;
  protected ContainerElement parentContainer;

  protected Dimension paddingTop;
  protected Dimension paddingBottom;
  protected Dimension paddingLeft;
  protected Dimension paddingRight;

  protected int selectedIndex = -1;
  protected int scrollOffset;
  /**
   * Set only by setParentContainer; when true and neither binding nor carousel applies, buildView
   * uses the carousel factory.
   */
  private boolean hasParentContainer;
  /**
   * One-shot callback: the layout listener added in createViewInstance runs it on the next global
   * layout and then clears it.
   */
  protected LayoutCallback touchHandler;

  public ContainerElement(JsonData def, UiComponent parent, int orientation) {
    super(def, parent);
    this.selectedChild = "";
    this.orientation = orientation;
    // Children are built and appended to the children field before the carousel flag and padding
    // are read.
    loadChildren(children);

    if (def.has("carousel"))
      carousel = Boolean.parseBoolean(def.getString("carousel"));

    // scrollSnap is read after carousel, so when both keys exist scrollSnap decides; e.g.
    // carousel=true with scrollSnap=false leaves carousel false.
    if (def.has("scrollSnap"))
      carousel = Boolean.parseBoolean(def.getString("scrollSnap"));

    // Runs again in createViewInstance; each call keeps an element it already found and an id it
    // already read.
    resolveScrollElement();

    // Each padding side falls back to 0% when its key is absent.
    paddingTop    = def.getDimension("paddingT","0%");
    paddingBottom = def.getDimension("paddingB","0%");
    paddingLeft   = def.getDimension("paddingL","0%");
    paddingRight  = def.getDimension("paddingR","0%");

  }

  /**
   * Reads the id once, looks the element up by name only while none is stored, and marks whichever
   * element it holds as having this container as its parent. The lookup result is cast to
   * ContainerElement, so the id has to name a container.
   */
  private void resolveScrollElement()
  {
    if (definition.has("scrollElement") && TextUtils.isEmpty(scrollElementId))
      scrollElementId = definition.getString("scrollElement");

    if (scrollElement == null && !TextUtils.isEmpty(scrollElementId))
      scrollElement = (ContainerElement) findComponent(scrollElementId,null);

    if (scrollElement != null)
      scrollElement.setParentContainer(this);
  }


  public abstract View createStaticView(JsonData data);
  public abstract View createDefaultView(JsonData data);
  public abstract View createCarouselView(JsonData data);

  /**
   * Picks a view factory in priority order: binding first (taking the first child as template and
   * emptying the list), then the carousel flag, then being linked as another container's scroll
   * element (also the carousel view), otherwise the default view.
   */
  private View buildView(View p_view, JsonData data) {
    View view = null;

    if (hasBinding()) {
      if (getChildren().size() > 0) {
        // The template is taken before the list is cleared, so bound rows can still be cloned from
        // it while the children list starts out empty.
        templateElement = getChildren().get(0);
        clearChildren();
      }
      view = createStaticView(data);
    } else if (carousel && !hasBinding()) {
      view = createCarouselView(data);

    } else if (isChildOfContainer() && !hasBinding()) {
      view = createCarouselView(data);
    }

    // Default container view
    else if (!hasBinding() && !carousel) {
      view= createDefaultView(data);
    }
    else
    {
      view = p_view;
    }

    return view;
  }

  @Override
  public void trackViewIfFullyVisible()
  {
    super.trackViewIfFullyVisible();
    for (UiComponent child : getChildren())
    {
      child.trackViewIfFullyVisible();
    }
  }

  public void clearChildren() {
    this.children.clear();
  }

  public void clearViewCache()
  {
    viewChildren.clear();
  }

  /**
   * Returns the paging, selection and load-more state to their starting values; the selected
   * instance id becomes 0 here, while the field starts out at -1.
   */
  protected void resetState() {
    scrollOffset = 0;
    pageCount = 0;
    firstChild = 0;
    selectedChild = "";
    selectedChildInstanceId = 0;
    loadMoreEnabled = true;
  }

  /**
   * Adds the selection name and the first child index to the base definition so they are written
   * out with it.
   */
  @Override
  public JsonData toDefinition() {
    JsonData data = super.toDefinition();
    data.putString("selectedChild", selectedChild);
    data.putInt("firstChild", firstChild);
    return data;
  }

  /**
   * The first time a View is seen, this serialises the template's definition copy to a string,
   * parses it into a new component, gives it the activity, caches it against the View and appends
   * it to children. Later calls with the same View return the cached child. The template has to be
   * set before any call.
   */
  public UiComponent getOrCreateChild(View view, int index)
  {
    UiComponent child = null;
    if (!viewChildren.containsKey(view)) {
      JsonData def  = new JsonData(templateElement.getDefinitionCopy().toString());
      child = UiComponent.createComponent(def, this);
      child.setActivity(getActivity());
      viewChildren.put(view, child);
      addChild(child);
    }
    else
    {
      child =  viewChildren.get(view);
    }

    return child;
  }

  @Override
  public boolean isLoadTriggered(String attribute)
  {
    // Non-carousel containers use the base rule; for a carousel a change triggers a load only when
    // the binding text contains the attribute's first dot-separated segment, e.g. "cart.items" is
    // checked as "cart".
    if (!carousel)
    {
      return super.isLoadTriggered(attribute);
    }

    String[] list = attribute.split("\\.");
    return !TextUtils.isEmpty(getBinding()) && getBinding().contains(list[0]);
  }

  /**
   * Linear search of the direct children only; it returns null when no child has that instance id.
   */
  public UiComponent findChildByInstanceId(int instanceId) {
    if (children == null )
      return null;

    for(UiComponent child : children)
    {
      if (child.getInstanceId() == instanceId)
        return child;
    }

    return null;
  }

  /**
   * Depth-first search: each child is asked through findByName and, if that finds nothing and the
   * child is a container, its own children are searched in turn. The first hit ends the loop. A
   * child whose name is in alreadyVisitedSet is skipped together with its subtree.
   */
  public UiComponent findDescendant(String name, HashSet<String> alreadyVisitedSet)
  {
    if (children == null )
    {
      return null;
    }

    UiComponent result = null;
    String elementName = name;
    for(UiComponent child : children) {
      if (alreadyVisitedSet.contains(child.getName()))
       continue;

      result = child.findByName(elementName, alreadyVisitedSet);
      if (result == null && child instanceof ContainerElement)
        result = ((ContainerElement) child).findDescendant(elementName, alreadyVisitedSet);
      if (result != null)
        break;
    }

    return result;
  }

  @Override
  public String getProperty(String property) {
    // A dotted property whose prefix names a different element returns empty right away. Otherwise
    // the lookup tries the base lookup, then a "[selected]" prefix routed to the selected child,
    // then each child.
    String name = property.contains(".") ? property.split("\\.")[0] : "" ;
    if (!TextUtils.isEmpty(name) && !getName().equalsIgnoreCase(name)) {
      return "";
    }

    String res = super.getProperty(property);

    if (TextUtils.isEmpty(res) && property.contains("[selected]")) {
      if (TextUtils.isEmpty(property))
        return "";


      String selector = property.contains(".") ? property.split("\\.")[0] : "" ;
      // Removes this element's name, "[selected]" and the next single character (the pattern's "."
      // matches any character), leaving the child's own property name.
      String childProperty = property.replaceFirst(getName() + "\\[selected]" + ".","");
      if (selector.contains("[selected]")) {
        UiComponent child = findChildByInstanceId(selectedChildInstanceId);
        if (child != null) {
          res = child.getProperty(childProperty);
        }
      }
    }

    // Ask the children, without this element's name as prefix
    if (TextUtils.isEmpty(res)) {
      // The name is used as a regex prefix, so "list.title" on an element named list becomes
      // "title"; the first child that returns a non-empty value wins.
      property = property.replaceFirst(getName()+".","");
      for (UiComponent child : this.children) {
        res = child.getProperty(property);
        if (!TextUtils.isEmpty(res)) {
          break;
        }
      }
    }
    return res;
  }

  public List<UiComponent> getChildren() {
    return children;
  }

  public ContainerElement getParentContainer() {
    return parentContainer;
  }

  public ContainerElement getScrollElement() {
    return scrollElement;
  }

  /**
   * Sets the activity on this container and its children, retries the scroll-element link, builds
   * the view through buildView, then wraps the view in an ElementView holder and renders the
   * initial data.
   */
  @Override
  public View createViewInstance(final CcmdActivity activity, JsonData data) {
    View   view;

    setActivity(activity);
    resolveScrollElement();

    view = buildView(null, data);

    ViewTreeObserver vto = view.getViewTreeObserver();
    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {

        // The listener stays registered, so every layout pass runs any pending touchHandler and
        // clears it; a handler set later runs on the following layout.
        if (touchHandler != null)
        {
          touchHandler.run();
        }
        touchHandler = null;
      }
    });

    viewHolder = new ElementView(view, this);
    applyBackImage();
    updateView(data);
    return viewHolder.getView();
  }

  public int getRequestedIndex() {
    return requestedIndex;
  }

  public UiComponent getTemplateElement() {
    return templateElement;
  }

  /**
   * Builds a component for each child definition and appends it to the given list. Entries with a
   * selectedElement key are held back and appended after all the others in their original order,
   * and null results from createComponent are dropped.
   */
  public List<UiComponent> loadChildren(List<UiComponent> list) {
    List<JsonData> defs = getDefinition().getChildren();
    List<JsonData> selectedChildren = new ArrayList<>();
    for (JsonData entry : defs) {
      if (entry.has("selectedElement")) {
        selectedChildren.add(entry);
      } else {
        UiComponent element = createComponent(entry, this);
        if (element != null) {
          list.add(element);
        }
      }
    }
    for (JsonData entry : selectedChildren) {
      UiComponent element = createComponent(entry, this);
      if (element != null) {
        list.add(element);
      }
    }
    return list;
  }

  @Override
  public void render() {

  }


  @Override
  public void updateView(final JsonData data) {
    super.updateView(data);

    // A bound container, or one with no holder or view yet, stops after the base update.
    if (hasBinding() || getViewHolder() == null || getViewHolder().getView() == null)
      return;

    if (getViewHolder().getView() instanceof ScrollView) {
      // A fresh one-time listener is added on each call; once layout has measured the scroll view,
      // it checks the visibility of this container and its children and then removes itself.
      getViewHolder().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

          // The holder or its view can be gone by the time layout fires, so both are checked
          // before use.
          if (getViewHolder() == null)
           return;
          if (getViewHolder().getView() == null )
            return;

          trackViewIfFullyVisible();
          trackVisibility((ScrollView) getViewHolder().getView());

          applyScrollListener((ScrollView) getViewHolder().getView());
          getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }
      });
    }

  }

  public boolean isChildOfContainer() {
    return hasParentContainer;
  }

  @Override
  public void onCleared(String key) {

  }

  @Override
  public void refresh(JsonData data) {
    super.refresh(data);
    for (UiComponent c: children) {
      c.refresh(data);
    }
  }

  /**
   * Re-renders the child with the given instance id as on a first page load.
   */
  public void refreshChild(int instanceId) {
    UiComponent child = findChildByInstanceId(instanceId);
    if (child != null) {
      JsonData data = new JsonData();
      data.putBoolean("isFirstTimePageLoad", true);
      child.updateView(data);
    }
  }

  public boolean isCarousel() {
    return carousel;
  }

  /**
   * Moves a child from children to detachedChildren, so the forwarding methods no longer reach it;
   * a child that is not in the list is ignored.
   */
  public void detachChild(UiComponent child) {
    if (children.contains(child)) {
      children.remove(child);
      detachedChildren.add(child);
    }
  }

  public boolean selectByInstanceId(int instanceId) {
    UiComponent child = findChildByInstanceId(instanceId);
    if (child == null) {
      return false;
    }
    selectChild(child);
    return true;
  }

  /**
   * Records the child's name and instance id, selects the child, refreshes the page and then
   * passes the instance id to onSelectionChanged; it always returns true.
   */
  public boolean selectChild(UiComponent child) {
    selectedChild = child.getName();
    selectedChildInstanceId = child.getInstanceId();
    child.select();
    refreshPage();
    onSelectionChanged(selectedChildInstanceId);
    return true;
  }

  /**
   * Empty hook for subclasses: selectChild passes an instance id, while setRequestedIndex passes a
   * plain index.
   */
  public void onSelectionChanged(int selectedIndex) {
  }


  public boolean setRequestedIndex(int index) {
    requestedIndex = index;
    onSelectionChanged(requestedIndex);
    return true;
  }

  /**
   * Called from the linked container's resolveScrollElement; afterwards isChildOfContainer returns
   * true.
   */
  public void setParentContainer(ContainerElement container) {
    hasParentContainer = true;
    parentContainer = container;
  }

  @Override
  public void setActivity(CcmdActivity activity) {
    super.setActivity(activity);
    for (UiComponent child : children) {
      child.setActivity(activity);
    }
  }

  public void addChild(UiComponent component) {
    children.add(component);
  }

  /**
   * Hands the same view to this container (unless it is bound) and to every descendant, recursing
   * into children that report isPage and treating them as containers.
   */
  public void propagateView(View p_view)
  {
    if (!hasBinding())
    {
      super.setViewHolder(p_view);
    }
    for (UiComponent child: children) {
      if (child.isPage()) {
        ((ContainerElement) child).propagateView(p_view);
      } else {
        child.setViewHolder(p_view);
      }
    }
  }

  @Override
  public void setCurrentIndex(int index) {
    super.setCurrentIndex(index);
    for (UiComponent component : getChildren()) {
      component.setCurrentIndex(index);
    }
  }
  /**
   * An inactive container does nothing; otherwise each direct child starts tracking its visibility
   * inside the scroll view.
   */
  public void applyScrollListener(final ScrollView scrollView) {
    if (!isActive())
      return;
    for (UiComponent element : children) {
      element.trackVisibility(scrollView);
    }
  }

  public void addChildren(List<UiComponent> elements) {
    for (UiComponent e: elements) {
      addChild(e);
    }
  }

  /**
   * Updates this container with a first-load flag, then sets the path on each child and updates it
   * with the same data object.
   */
  @Override
  public void setPath(String mPath) {
    super.setPath(mPath);
    JsonData data = new JsonData();
    data.putBoolean("isFirstTimePageLoad", true);
    updateView(data);
    for (UiComponent component : children) {
      component.setPath(mPath);
      component.updateView(data);
    }
  }

  @Override
  public void clearView() {
    super.clearView();
    for (UiComponent component : children) {
      component.clearView();
    }
  }

  /**
   * After the base update, each child rereads its visual and text styles from its own definition
   * and refreshes its state.
   */
  @Override
  public boolean updateAttributes(String[] attrs, String[] values) {
    boolean result = super.updateAttributes(attrs, values);
    for (UiComponent component : children) {
      component.readVisualStyle(component.definition);
      component.readTextStyle(component.definition);
      component.refreshState();
    }
    return result;
  }

  @Override
  public void checkVisibilityOnScroll(ScrollView scrollView) {
    // An inactive container stops before it checks itself or any of its children.
    if (!isActive())
      return;

    super.checkVisibilityOnScroll(scrollView);
    for (UiComponent component : children) {
      component.checkVisibilityOnScroll(scrollView);
    }
  }

  /**
   * Run once on the next global layout of the container's view through touchHandler.
   */
  public interface LayoutCallback
  {
    void run();
  }
}
