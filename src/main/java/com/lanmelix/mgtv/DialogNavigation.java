/*
 * Wraps a dialog's window callback in a proxy that sees key, touch and focus events before the
 * original callback. Each one is reported to the hosting MainActivity, and key-downs are offered
 * to move. Right from a row inside a list or scroll view jumps focus to the dialog's actions
 * outside it, and Left from a list row jumps to its search field. In both cases the row and scroll
 * state are remembered. Left from those actions, or Down from a text field, returns focus to that
 * row and restores the position. Page and channel keys scroll the enclosing list or scroll view.
 */
package com.lanmelix.mgtv;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Parcelable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Keeps dialogs inside their own action set, then returns to the invoking row. */
final class DialogNavigation {
    /**
     * origin is the row focus left from and listing its enclosing list or scroller; the other
     * fields snapshot that state for restore.
     */
    private View origin,listing; private Parcelable position; private int scrollX,scrollY,itemCount=-1,itemPosition=-1; private Object item;

    /**
     * A tag on the decor view makes install idempotent, so the callback is never wrapped twice.
     */
    static void install(AlertDialog dialog){ Window window=dialog.getWindow(); View root=window.getDecorView(); if(root.getTag(R.id.mg_dialog_navigation)!=null) return;
        DialogNavigation navigation=new DialogNavigation(); root.setTag(R.id.mg_dialog_navigation, navigation); Window.Callback delegate=window.getCallback();
        // Only key-downs are examined; a repeated key also notifies VodPosterCache. When move
        // consumes the key, true is returned and the original callback never sees it. Touches and
        // focus gains count as interaction too.
        window.setCallback((Window.Callback)Proxy.newProxyInstance(Window.Callback.class.getClassLoader(), new Class[]{Window.Callback.class}, (proxy,method,args)->{ if(args!=null&&args.length>0){ if("dispatchKeyEvent".equals(method.getName())){ KeyEvent event=(KeyEvent)args[0]; if(event.getAction()==KeyEvent.ACTION_DOWN){ if(event.getRepeatCount()>0) VodPosterCache.keyHeld(); interact(dialog); if(navigation.move(dialog,event)) return true; } } else if("dispatchTouchEvent".equals(method.getName())||"onWindowFocusChanged".equals(method.getName())&&Boolean.TRUE.equals(args[0])) interact(dialog); }
            // Unwraps the reflective wrapper so the callback's own exception reaches the caller.
            try{return method.invoke(delegate,args);}catch(InvocationTargetException error){throw error.getCause();} }));
    }

    /**
     * Walks the ContextWrapper chain to the MainActivity; it stops if a base context is itself, so
     * the loop cannot spin.
     */
    private static void interact(AlertDialog dialog){
        Context context=dialog.getContext();
        while(context instanceof ContextWrapper){
            if(context instanceof MainActivity){ ((MainActivity)context).onDialogInteraction(dialog); return; }
            Context base=((ContextWrapper)context).getBaseContext();
            if(base==context) break; context=base;
        }
    }

    /** Marks the dialog as allowing an idle return to playback. */
    static void allowPlaybackReturn(AlertDialog dialog){ dialog.getWindow().getDecorView().setTag(R.id.mg_dialog_idle_return, Boolean.TRUE); interact(dialog); }
    static boolean allowsPlaybackReturn(AlertDialog dialog){ return dialog!=null&&dialog.isShowing()&&Boolean.TRUE.equals(dialog.getWindow().getDecorView().getTag(R.id.mg_dialog_idle_return)); }

    /**
     * Views tagged as owning their own navigation, or inside one, get no handling, and seek bars
     * keep their left and right keys.
     */
    private boolean move(AlertDialog dialog,KeyEvent event){ View current=dialog.getCurrentFocus(); for(View ancestor=current; ancestor!=null; ancestor=ancestor.getParent() instanceof View?(View)ancestor.getParent():null) if(Boolean.TRUE.equals(ancestor.getTag(R.id.mg_dialog_navigation_owned))) return false; if(current==null || current instanceof SeekBar) return false;
        // Posting a second restore reapplies the position after layout, since the list may reset
        // it when it regains focus.
        if(current instanceof EditText && origin!=null&&listing!=null&&!inside(current,listing) && event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN){ if(origin.isAttachedToWindow()&&origin.isShown()&&origin.requestFocus()){ restore(); listing.post(this::restore); origin=null; return true; } origin=null; }
        if(current instanceof EditText) return false;
        boolean next=event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_FAST_FORWARD||event.getKeyCode()==KeyEvent.KEYCODE_CHANNEL_UP||event.getKeyCode()==KeyEvent.KEYCODE_PAGE_DOWN, previous=event.getKeyCode()==KeyEvent.KEYCODE_MEDIA_REWIND||event.getKeyCode()==KeyEvent.KEYCODE_CHANNEL_DOWN||event.getKeyCode()==KeyEvent.KEYCODE_PAGE_UP;
        if(next||previous) return page(current,next);
        // Up and Down cycle through the actions with wraparound; with 3 actions, Down from index 2
        // gives (2+1+3)%3 = 0.
        if(origin!=null&&listing!=null&&!inside(current,listing)&&(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_UP||event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN)){ ArrayList<View> actions=new ArrayList<>(); collect(dialog.getWindow().getDecorView(),listing,actions); int index=actions.indexOf(current); if(index>=0&&!actions.isEmpty()){ actions.get((index+(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_DOWN?1:-1)+actions.size())%actions.size()).requestFocus(); return true; } }
        if(event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT&&origin!=null&&current!=origin&&listing!=null&&!inside(current,listing)){ if(!origin.isAttachedToWindow()||!origin.isShown()){ origin=null; } else { origin.requestFocus(); restore(); listing.post(this::restore); origin=null; return true; } }
        boolean search=event.getKeyCode()==KeyEvent.KEYCODE_DPAD_LEFT;
        if(!search&&event.getKeyCode()!=KeyEvent.KEYCODE_DPAD_RIGHT) return false;
        // Finds the nearest ListView or ScrollView ancestor; Left only jumps out of a ListView.
        View candidate=current; while(candidate!=null&&!(candidate instanceof ListView)&&!(candidate instanceof ScrollView)) candidate=candidate.getParent() instanceof View?(View)candidate.getParent():null; if(candidate==null) return false; View listView=candidate; if(search&&!(listView instanceof ListView)) return false;
        // Inside a ScrollView, if normal Right focus stays within the same scroller, default
        // handling is kept.
        View owningScroller=listView; View natural=current.focusSearch(View.FOCUS_RIGHT); if(!(listView instanceof ListView)&&natural!=null&&natural!=current&&inside(natural,owningScroller)) return false;
        // Collects the focusable controls outside the scroller; Left needs a text field among
        // them, otherwise the key passes through.
        ArrayList<View> actions=new ArrayList<>(); collect(dialog.getWindow().getDecorView(),owningScroller,actions); View search_field=null; for(View child:actions) if(child instanceof EditText){ search_field=child; break; } if(search&&search_field==null) return false; if(actions.isEmpty()) return false;
        origin=current; listing=listView; position=listView instanceof ListView?((ListView)listView).onSaveInstanceState():null; scrollX=listView.getScrollX(); scrollY=listView.getScrollY();
        // Count, selection and item are recorded so restore can tell whether the list data changed
        // meanwhile.
        if(listView instanceof ListView){ ListView list=(ListView)listView; itemCount=list.getCount(); itemPosition=list.getSelectedItemPosition(); item=itemPosition>=0&&itemPosition<itemCount?list.getItemAtPosition(itemPosition):null; }
        // Right prefers the positive button when it is among the actions, otherwise the first
        // collected one; Left goes to the first text field.
        Button positive=dialog.getButton(AlertDialog.BUTTON_POSITIVE); View target=search?search_field:positive!=null&&actions.contains(positive)?positive:actions.get(0); target.requestFocus(); return true;
    }
    private static boolean page(View current,boolean next){
        View scroller=current; while(scroller!=null&&!(scroller instanceof ListView)&&!(scroller instanceof ScrollView)) scroller=scroller.getParent() instanceof View?(View)scroller.getParent():null;
        if(scroller instanceof ScrollView){ ((ScrollView)scroller).pageScroll(next?View.FOCUS_DOWN:View.FOCUS_UP); return true; }
        // The channel_search_results list is left to default handling. The page size is the
        // visible row span, at least 1, and an empty list still consumes the key.
        if(scroller instanceof ListView && !"channel_search_results".equals(scroller.getTag())){ ListView list=(ListView)scroller; int count=list.getCount(); if(count<=0) return true; int selected=list.getSelectedItemPosition(); if(selected<0) selected=list.getPositionForView(current); if(selected<0) selected=list.getFirstVisiblePosition(); int visible=Math.max(1,list.getLastVisiblePosition()-list.getFirstVisiblePosition()); int target=GuideFilters.page(selected,count,visible,next); if(target>=0&&target!=selected){ list.requestFocus(); list.setSelection(target); } return true; }
        return false;
    }
    private void restore(){
        // Reapplies the saved list state only when the count and the item at the saved position
        // are unchanged, so the state cannot land on different data.
        if(listing instanceof ListView && position != null){ ListView list=(ListView)listing; if(list.getCount()==itemCount&&itemPosition>=0&&itemPosition<itemCount&&Objects.equals(item,list.getItemAtPosition(itemPosition))) list.onRestoreInstanceState(position); }
        else if(listing instanceof ScrollView) listing.scrollTo(scrollX,scrollY);
    }
    private static boolean inside(View view,View owner){ for(View current=view;current!=null;current=current.getParent() instanceof View?(View)current.getParent():null) if(current==owner) return true; return false; }
    /**
     * Skips the owner subtree and hidden views, and collects enabled, focusable, clickable views
     * or text fields (but not seek bars) in tree order.
     */
    private static void collect(View view,View owner,List<View> actions){ if(view==owner||!view.isShown()) return; if(!(view instanceof SeekBar)&&(view.isClickable()||view instanceof EditText)&&view.isEnabled()&&view.isFocusable()) actions.add(view); if(view instanceof ViewGroup) for(int i=0;i<((ViewGroup)view).getChildCount();i++) collect(((ViewGroup)view).getChildAt(i),owner,actions); }
}
