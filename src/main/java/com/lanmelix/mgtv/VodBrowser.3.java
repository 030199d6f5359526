package com.lanmelix.mgtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

final class VodBrowser implements AutoCloseable {
    private static final int NAVY = Color.rgb(11,22,48), GOLD=Color.rgb(213,180,106), TEXT=Color.rgb(245,242,234), MUTED=Color.rgb(189,199,216);
    private final Activity activity; private final VodCatalog catalog; private final VodLibrary library; private final VodPosterCache posters; private final Playback playback; private final float unitScale; private final float fontScale;
    private AlertDialog dialog, details, searchDialog, actionsDialog;
    private ListView categoryList; private GridView list; private TextView heading,status; private Spinner seasonPicker;
    private Button movies,seriesButton,continueButton,watchlistButton,search,previous,next,back;
    private int selected,page,categoryPosition,searchScope,lastCategoryFocus; private boolean series,busy,kidsRequestPending,globalSearch,homeMode=true,restoringViewport,pageHasMore; private VodCatalog.Item show; private VodCatalog.Item category; private String query="",season="",collection="",homeFocusTag=""; private int depth=1,columns=4; private ArrayList<VodCatalog.Item> categories=new ArrayList<>(),rows=new ArrayList<>(); private FrameLayout discoveryHost; private LinearLayout catalogBody; private VodDiscoveryPage discoveryPage; private ArrayList<VodCatalog.Item> progressCache; private int homeScrollY;
    private View catalogOrigin; private boolean savedViewport; private Future<?> pending; private long generation; private boolean closed; private KidsDiscoveryPanel kidsDiscovery;

    private void renderCategories(){
        categoryList.setAdapter(new ArrayAdapter<VodCatalog.Item>(activity, android.R.layout.simple_list_item_1, categories){
            // The current category is gold and bold only while no collection is open.
            @Override public View getView(int index, View reused, android.view.ViewGroup parent){ TextView t=(TextView)super.getView(index,reused,parent); t.setTextColor(index==categoryPosition && collection.isEmpty()?GOLD:TEXT); t.setTextSize(0,unitScale*13f*fontScale); t.setMaxLines(2); t.setEllipsize(android.text.TextUtils.TruncateAt.END); t.setPadding(dp(10),dp(6),dp(8),dp(6)); t.setMinHeight(dp(38)); t.setTypeface(android.graphics.Typeface.DEFAULT,index==categoryPosition && collection.isEmpty()?Typeface.BOLD:Typeface.NORMAL); return t; }
        }); categoryList.setSelection(categoryPosition);
    }

    private void chooseCategory(int index){
        homeMode=false;
        // homeMode is cleared before the bounds check, so a rejected index still leaves home mode.
        if(index<0||index>=categories.size())return;
        // Abandon any load still in flight for the previous category
        if(busy){generation++;if(pending!=null)pending.cancel(true);busy=false;}
        globalSearch=false; collection=""; categoryPosition=index; category=categories.get(index);
        // savedViewport is reset so the new category does not restore the old scroll position.
        depth=1;page=0;query="";selected=0;season="";savedViewport=false;renderCategories();load(false);
    }

    /**
     * Removal goes through the iterator so the list can shrink while it is being walked.
     */
    private static void filterAllowed(List<VodCatalog.Item> items,UserProfiles profile){ for(Iterator<VodCatalog.Item>it=items.iterator();it.hasNext();)if(!profile.allowsVod(it.next()))it.remove(); }

    private void notice(String text){
        if(activity instanceof MainActivity)((MainActivity)activity).notice(text); else android.widget.Toast.makeText(activity,text,android.widget.Toast.LENGTH_LONG).show();
    }
    /**
     * A new UserProfiles is built on every call. Callers compare activeId() against a later call
     * to notice a profile switch while work was in flight.
     */
    private UserProfiles policy(){return new UserProfiles(SplitPreferences.of(activity));}

    private void render(boolean more){
        saveCheckpoint();
        // A collection, a global search or the detail depth always ends home mode.
        if(globalSearch||!collection.isEmpty()||depth==2)homeMode=false;
        // Rows are filtered in place, so rows itself shrinks. The clamp below then gives 0 for an
        // empty list and, for example, 2 when 3 rows remain and selected was 7.
        UserProfiles profile=policy(); filterAllowed(rows,profile);
        selected=Math.min(selected,Math.max(0,rows.size()-1));
        heading.setText(depth==2?show.name:!collection.isEmpty()?(collection.equals("continue")?"Continue Watching":collection.equals("favorites")?"Favorites":"Watchlist"):globalSearch?(searchScope==2?"Movies & Series search":searchScope==1?"All Series search":"All Movies search"):category==null?(series?"Series":"Movies"):category.name);
        seasonPicker.setVisibility(depth==2?View.VISIBLE:View.GONE); movies.setSelected(collection.isEmpty()&&!series); seriesButton.setSelected(collection.isEmpty()&&series); continueButton.setSelected(collection.equals("continue")); watchlistButton.setSelected(collection.equals("watchlist")); status.setVisibility(homeMode&&!rows.isEmpty()?View.GONE:View.VISIBLE); status.setText(rows.isEmpty()?"No titles available. Choose another category or Refresh.":((collection.equals("continue")?"Movies & episodes":series?"Series":"Movies")+" · Page "+(page+1)+" · "+rows.size()+" titles"+(query.isEmpty()?"":" · "+query)+"   |   OK: details · Right edge: page controls · Menu: actions · Play starts video"));
        // The selection is held aside and written back after the adapter swap, so nothing run in
        // between can leave it changed.
        int restoredItem=selected; restoringViewport=savedViewport&&!rows.isEmpty();
        // The adapter gets its own copy, so later in-place edits to rows do not change what a live
        // grid is showing.
        final ArrayList<VodCatalog.Item> displayed=new ArrayList<>(rows);
        list.setAdapter(new BaseAdapter(){
            @Override public int getCount(){return displayed.size();} @Override public Object getItem(int index){return displayed.get(index);} @Override public long getItemId(int position){return position;}
            @Override public View getView(int i, View reuse, android.view.ViewGroup parent){
                LinearLayout cell = reuse instanceof LinearLayout?(LinearLayout)reuse:new LinearLayout(activity); VodCatalog.Item item=displayed.get(i);
                // New cells are built once with a fixed child order: poster frame (fallback text,
                // then image), title, meta. The code below reads them back by these indexes.
                if(!(reuse instanceof LinearLayout)){
                    cell.setOrientation(LinearLayout.VERTICAL); cell.setPadding(dp(CinemaUi.in(6)),dp(CinemaUi.in(6)),dp(CinemaUi.in(6)),dp(CinemaUi.in(6))); cell.setBackground(surface(NAVY,8));
                    FrameLayout poster=new FrameLayout(activity); poster.setBackground(surface(Color.rgb(30,48,76),6)); poster.setClipToOutline(true); TextView fallback=CinemaUi.titleCard(activity,"",13f); fallback.setGravity(Gravity.CENTER); poster.addView(fallback,new FrameLayout.LayoutParams(-1,-1)); ImageView image=new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); poster.addView(image,new FrameLayout.LayoutParams(-1,-1)); cell.addView(poster,new LinearLayout.LayoutParams(-1,dp(190)));
                    TextView title=label("",16,TEXT); title.setTypeface(Typeface.DEFAULT,Typeface.BOLD); title.setGravity(Gravity.CENTER_HORIZONTAL); title.setIncludeFontPadding(false); title.setMaxLines(2); title.setEllipsize(android.text.TextUtils.TruncateAt.END); title.setPadding(0,dp(8),0,dp(1)); cell.addView(title,new LinearLayout.LayoutParams(-1,Math.round(dp(44)*fontScale))); TextView meta=label("",11,MUTED); meta.setGravity(Gravity.CENTER_HORIZONTAL); meta.setIncludeFontPadding(false); meta.setMaxLines(2); meta.setEllipsize(android.text.TextUtils.TruncateAt.END); cell.addView(meta,new LinearLayout.LayoutParams(-1,Math.round(dp(36)*fontScale)));
                }
                FrameLayout poster=(FrameLayout)cell.getChildAt(0);
                // Poster height follows the column width at a 2:3 ratio
                int available=list.getWidth()-list.getPaddingLeft()-list.getPaddingRight()-list.getHorizontalSpacing()*(columns-1), width=Math.max(dp(48),available/columns-dp(CinemaUi.in(6))*2);
                poster.getLayoutParams().height=Math.round(width*1.5f); CinemaUi.retitle((TextView)poster.getChildAt(0),item.name);
                // Cells are recycled, so the previous item's progress mark must be removed before
                // a new one is added.
                posters.bindItem((ImageView)poster.getChildAt(1),item,false); View oldMark=poster.findViewWithTag("vod_progress_mark"); if(oldMark!=null)poster.removeView(oldMark);
                if(!collection.equals("continue"))progressMark(poster,item);
                ((TextView)cell.getChildAt(1)).setText(item.name);
                ((TextView)cell.getChildAt(2)).setText(collection.equals("continue")?(item.resumePosition/60000L)+" min watched"+(item.resumeDuration>0?" · "+Math.min(100L,item.resumePosition*100L/item.resumeDuration)+"%":""):item.brief());
                if(item.unavailable)((TextView)cell.getChildAt(2)).setText("Saved · unavailable or needs review"); if(item.isEpisode)((TextView)cell.getChildAt(1)).setText(item.seriesName+" · "+item.name); cell.setContentDescription(item.name+" "+item.brief());
                return cell;
            }
        });
        hideSkeleton(); selected=restoredItem;
        // The page buttons stay enabled at the edges and are only dimmed, while pageHasMore keeps
        // the real state.
        pageHasMore=more; previous.setEnabled(true); next.setEnabled(true); previous.setAlpha(page>0?1f:.65f); next.setAlpha(more?1f:.65f); search.setEnabled(category!=null);
        // Focus goes back to where the catalog was entered: the category list, a page button, or
        // the grid.
        if(catalogOrigin==categoryList){categoryList.requestFocus();categoryList.setSelection(lastCategoryFocus);}else if(catalogOrigin==previous||catalogOrigin==next)catalogOrigin.requestFocus();else restoreList(); posters.preload(rows);
        if(homeMode) renderDiscovery(); else { catalogBody.setVisibility(View.VISIBLE); if(discoveryPage!=null)discoveryPage.setVisibility(View.GONE); }
    }

    /**
     * The focused view's String tag is preferred over the page's remembered tag. If neither
     * exists, the earlier homeFocusTag stays.
     */
    private void rememberHome(){ if(discoveryPage!=null){ homeScrollY=discoveryPage.getScrollY(); View focused=dialog.getCurrentFocus(); if(focused!=null&&focused.getTag() instanceof String)homeFocusTag=(String)focused.getTag(); else if(!discoveryPage.rememberedTag().isEmpty())homeFocusTag=discoveryPage.rememberedTag(); } }

    private void showCatalog(){
        homeMode=false; if(discoveryPage!=null)discoveryPage.setVisibility(View.GONE); catalogBody.setVisibility(View.VISIBLE);
        previous.setEnabled(true); next.setEnabled(true); restoreList();
    }

    private void renderDiscovery(){
        UserProfiles profile=policy();
        // In series mode this keeps series and episodes, and in movie mode it keeps neither.
        ArrayList<VodCatalog.Item> continuing=new ArrayList<>(); for(VodCatalog.Item item:library.progressItems())if((item.isSeries||item.isEpisode)==series&&profile.allowsVod(item))continuing.add(item);
        ArrayList<VodCatalog.Item> trending=new ArrayList<>(rows); filterAllowed(trending,profile); if(discoveryPage!=null)discoveryHost.removeView(discoveryPage);
        java.util.ArrayList<VodCatalog.Item> savedItems=new java.util.ArrayList<>();for(VodCatalog.Item item:library.items("watchlist",series))if(profile.allowsVod(item))savedItems.add(item); progressCache=null;
        // Each action that leaves home first records focus and scroll so the page can be restored.
        // Resume checks the profile before playing.
        discoveryPage=new VodDiscoveryPage(activity,posters,series,profile.isChild(),continuing,trending,categories,false,savedItems,this::progressMark,new VodDiscoveryPage.Actions(){public void details(VodCatalog.Item item){rememberHome();loadDetails(item,false);}public void resume(VodCatalog.Item item){rememberHome();if(profile.allowsVod(item))playback.play(item,item.isEpisode,catalog);}public void category(int index){rememberHome();showCatalog();chooseCategory(index);}public void browse(){rememberHome();showCatalog();}public void discover(){openKidsDiscovery();}public void requestTitle(){requestKidsTitle();}public void requests(){showKidsRequests();}});
        catalogBody.setVisibility(View.GONE);
        // Paging does not apply on the home page, so previous and next are disabled.
        discoveryHost.addView(discoveryPage,new FrameLayout.LayoutParams(-1,-1)); search.setEnabled(true); previous.setEnabled(false); next.setEnabled(false);
        // Once laid out, bring back the remembered focus and scroll position
        discoveryPage.connectNavigation(series?seriesButton:movies,back); VodDiscoveryPage page=discoveryPage; page.post(()->{ if(closed||page!=discoveryPage)return; View remembered=homeFocusTag.isEmpty()?null:page.findViewWithTag(homeFocusTag); if(remembered!=null)remembered.requestFocus(); else page.focusFirst(); page.scrollTo(0,homeScrollY); View awake=page.findFocus(); if(awake!=null)CinemaUi.keepRoom(awake); });
    }

    /**
     * The origin is taken before the dialog opens so Back can return focus to it. Any index past 2
     * switches profile.
     */
    private void homeActions(){View origin=dialog.getCurrentFocus();FullScreenDialog.show(new FullScreenDialog.Builder(activity).setTitle("Library actions").setItems(new String[]{"Search","Browse categories","Watchlist","Switch Profile"},(d,i)->{if(i==0)search();else if(i==1)showCatalog();else if(i==2)openCollection("watchlist");else profiles();}).setNegativeButton("Back",(d,w)->restoreOrigin(origin)).create());}

    /**
     * Only one panel is open at a time. Its validity check fails once the browser is closed or the
     * active profile differs from the one captured here.
     */
    private void openKidsDiscovery(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link household Kids controls first.");return;}if(kidsDiscovery!=null)return;String activeId=profile.activeId();View origin=dialog.getCurrentFocus();kidsDiscovery=new KidsDiscoveryPanel(activity,HouseholdClient.get(activity),catalog.credentials,profile.familyId(),catalog.namespace,series,()->!closed&&activeId.equals(policy().activeId()),()->{kidsDiscovery=null;restoreOrigin(origin);});kidsDiscovery.show();}

    private void requestKidsTitle(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link this Kids profile to household controls first.");return;}View origin=dialog.getCurrentFocus();final AlertDialog[]nameDialog={null};nameDialog[0]=SearchKeyboard.show(activity,"Request a specific movie or show","",value->{},title->{String cleaned=title.trim();if(cleaned.isEmpty()||cleaned.length()>160||cleaned.matches("(?s).*[\\p{Cntrl}].*")||cleaned.toLowerCase(java.util.Locale.ROOT).contains("http://")||cleaned.toLowerCase(java.util.Locale.ROOT).contains("https://")){notice("Enter a plain title with 1–160 characters, without links.");return;}if(kidsRequestPending)return;String activeId=profile.activeId(),profileId=profile.familyId();kidsRequestPending=true;HouseholdClient client=HouseholdClient.get(activity);try{client.io.execute(()->{try{client.request("family/requests",new org.json.JSONObject().put("profile",profileId).put("content",new org.json.JSONObject().put("kind","title").put("title",cleaned)));activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId())){nameDialog[0].dismiss();notice("Request sent. A parent will review the title before it can be watched.");restoreOrigin(origin);}});}catch(Exception e){activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId()))notice("Could not send this request. Your title remains here; reconnect and try again.");});}finally{activity.runOnUiThread(()->kidsRequestPending=false);}});}catch(java.util.concurrent.RejectedExecutionException ignored){kidsRequestPending=false;notice("Account check is busy. Try again shortly.");}},()->restoreOrigin(origin));searchDialog=nameDialog[0];}

    /**
     * This shares kidsRequestPending with the title request, so either one blocks the other while
     * in flight. Any state other than approved or declined is shown as Pending. A missing requests
     * array throws and ends in the error notice.
     */
    private void showKidsRequests(){UserProfiles profile=policy();if(profile.familyId().isEmpty()){notice("Ask a parent to link household Kids controls first.");return;}if(kidsRequestPending)return;kidsRequestPending=true;String activeId=profile.activeId(),profileId=profile.familyId();View origin=dialog.getCurrentFocus();HouseholdClient client=HouseholdClient.get(activity);try{client.io.execute(()->{try{org.json.JSONObject response=client.request("family/requests/status?profile="+profileId,null);org.json.JSONArray requests=response.getJSONArray("requests");ArrayList<String>labels=new ArrayList<>();for(int index=0;index<requests.length();index++){org.json.JSONObject request=requests.getJSONObject(index);String state=request.optString("state");labels.add(request.getJSONObject("content").optString("title")+" — "+(state.equals("approved")?"Approved":state.equals("declined")?"Declined":"Pending"));}activity.runOnUiThread(()->{if(closed||!activeId.equals(policy().activeId()))return;FullScreenDialog.Builder builder=new FullScreenDialog.Builder(activity);builder.setTitle("My requests").setNegativeButton("Back",(d,w)->restoreOrigin(origin));if(labels.isEmpty())builder.setMessage("No requests yet. You can request a specific title without viewing its artwork or trailer.");else builder.setItems(labels.toArray(new String[0]),(d,w)->restoreOrigin(origin));actionsDialog=builder.show();});}catch(Exception e){activity.runOnUiThread(()->{if(!closed&&activeId.equals(policy().activeId()))notice("Requests could not refresh. Reconnect and try again.");});}finally{activity.runOnUiThread(()->kidsRequestPending=false);}});}catch(java.util.concurrent.RejectedExecutionException ignored){kidsRequestPending=false;notice("Account check is busy. Try again shortly.");}}

}
