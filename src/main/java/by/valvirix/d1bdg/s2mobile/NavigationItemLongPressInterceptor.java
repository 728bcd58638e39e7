/*
 * Finds a NavigationView anywhere inside this layout after inflation and gives each menu row a
 * long-click listener when the menu's RecyclerView attaches that row. A long press walks the
 * Context wrapper chain to the first context that implements OnNavigationItemLongClickListener,
 * then passes it the pressed item and its view. If no such context is found, the press is not
 * consumed.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Context;
import android.content.ContextWrapper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

//Обёртка NavigationView: долгое нажатие на пункт меню передаётся Activity (OnNavigationItemLongClickListener)
public class NavigationItemLongPressInterceptor extends FrameLayout {

    public interface OnNavigationItemLongClickListener {
        void onNavigationItemLongClick(SelectedItem item, View view);
    }

    /**
     * Wraps the support library's MenuItemImpl; getItemId returns that item's id.
     */
    public static class SelectedItem {
        MenuItemImpl menuItem;

        SelectedItem(MenuItemImpl menuItem) {
            this.menuItem = menuItem;
        }

        public int getItemId(NavigationView navigationView) {
            return menuItem.getItemId();
        }
    }

    View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Only NavigationMenuItemView rows get this listener, so the cast holds; a row without
            // item data returns false and is not consumed.
            MenuItemImpl item = ((NavigationMenuItemView) view).getItemData();
            if (item == null) return false;
            Context context = getContext();
            // Unwraps ContextWrapper layers, such as a theme wrapper around an activity, until a
            // listener is found. If none is found it returns false, and normal long-click handling
            // goes on.
            while (!(context instanceof OnNavigationItemLongClickListener) && context instanceof ContextWrapper)
                context = ((ContextWrapper) context).getBaseContext();
            if (!(context instanceof OnNavigationItemLongClickListener)) return false;
            ((OnNavigationItemLongClickListener) context).onNavigationItemLongClick(new SelectedItem(item), view);
            return true;
        }
    };

    public NavigationItemLongPressInterceptor(Context context) {
        super(context);
    }

    public NavigationItemLongPressInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NavigationItemLongPressInterceptor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Only the first NavigationView found is wired; without one, nothing is attached.
        NavigationView navigationView = findNavigationView(this);
        if (navigationView == null) return;
        for (int i = 0; i < navigationView.getChildCount(); i++) {
            // Menu rows live in a RecyclerView child of NavigationView. Hooking attach events also
            // covers rows that are created or recycled later, not just those present now.
            if (!(navigationView.getChildAt(i) instanceof RecyclerView)) continue;
            RecyclerView menuView = (RecyclerView) navigationView.getChildAt(i);
            menuView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
                @Override
                public void onChildViewAttachedToWindow(View view) {
                    // Other row types are left without a long-click listener.
                    if (view instanceof NavigationMenuItemView)
                        view.setOnLongClickListener(itemLongClickListener);
                }

                @Override
                public void onChildViewDetachedFromWindow(View view) {
                }
            });
        }
    }

    /**
     * Depth-first search in child order: each child is checked before the search goes into it, and
     * the first match is returned.
     */
    static NavigationView findNavigationView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof NavigationView) return (NavigationView) child;
            if (child instanceof ViewGroup) {
                NavigationView navigationView = findNavigationView((ViewGroup) child);
                if (navigationView != null) return navigationView;
            }
        }
        return null;
    }
}
