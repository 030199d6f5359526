/*
 * Keeps a fixed catalog of recommended network names and answers two questions about it: which
 * block a name belongs to, and in what order names are filled. block() finds a name's block from
 * its position in NAMES relative to the first name of each group. fillOrder() uses secondary() to
 * split NAMES into main and secondary lists, then joins them. Both rely on each group staying
 * contiguous in NAMES.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Curated list of recommended network names, grouped by block in catalog
 * order. Premium variants and secondary feeds are filled after the main ones. */
final class RecommendedNetworks {
    /**
     * Block codes returned by block(); their numeric order differs from NAMES, where lifestyle
     * names sit before kids and movie channels come last.
     */
    static final int NEWS=100, SPORTS=200, ENTERTAINMENT=300,
            MOVIES=400, KIDS=500, LIFESTYLE=600;
    /**
     * Groups run news, sports, entertainment, lifestyle, kids, movies; block() looks up the first
     * name of each group, so renaming or moving those names shifts every later block.
     */
    static final String[] NAMES=new String[]{
            "AccuWeather","Bloomberg","C-SPAN","C-SPAN 2","C-SPAN 3","Cheddar News","CNBC","CNN","CNN International","Fox Business","Fox News","Fox Weather","HLN","MS NOW","Newsmax","NewsNation","Scripps News",
            "ACC Network","Big Ten Network","CBS Sports Network","ESPN","ESPN 2","ESPN News","ESPN U","FS1","FS2","Golf Channel","MLB Network","NBA TV","NFL Network","NFL Redzone","NHL Network","Outdoor Channel","SEC Network","Sportsman Channel","Tennis Channel",
            "A&E","AMC","Aspire","AXS TV","BBC America","BET","BET Her","Bounce","Bravo","Buzzr","CMT","Comedy Central","Comet","Court TV","Cozi TV","E!","Freeform","Fuse","FX","FXX","Game Show Network","Get TV","Grit","Heroes & Icons","IFC","ION","ION Mystery","ION Plus","Laff TV","MeTV","MTV","MTV 2","Ovation","Oxygen","Paramount Network","Pop TV","Reelz","Revolt","Start TV","Sundance","Syfy","TBS","TNT","truTV","TV Land","TV One","UP TV","USA Network","VH1","We TV",
            "American Heroes","Animal Planet","Cooking Channel","Crime & Investigation Network","Destination America","Discovery","Discovery Family","Discovery Life","Food Network","FYI","Hallmark Channel","Hallmark Family","Hallmark Mystery","HGTV","History","Investigation Discovery","Lifetime","Magnolia Network","Motor Trend","National Geographic","Nat Geo Wild","OWN","Science Channel","Smithsonian Channel","TLC","Travel Channel",
            "Baby First","Boomerang","Cartoon Network","Disney Channel","Disney Junior","Disney XD","Nick Jr","Nickelodeon","Nicktoons","PBS Kids","Teen Nick",
            "Cinemax","Cinemax Action","Cinemax Classics","Cinemax Hits","Cinemax Outer Max","EPIX","EPIX 2","EPIX Drive-In","EPIX Hits","Flix","FXM","HBO","HBO Comedy","HBO Drama","HBO Hits","HBO Movies","IndiePlex","Lifetime Movie Network","MGM+","MGM+ Hits","MGM+ Marquee","MoviePlex","Movies!","Paramount+ with SHOWTIME","RetroPlex","ScreenPix","ScreenPix Action","ScreenPix Voices","Showtime 2","Showtime Extreme","Showtime Family Zone","Showtime Next","Showtime Showcase","Showtime Women","Sony Movie Channel","Starz","Starz Cinema","Starz Comedy","Starz Encore","Starz Encore Action","Starz Encore Black","Starz Encore Classic","Starz Encore Edge","Starz Encore Family","Starz Encore Suspense","Starz Encore Westerns","Starz in Black","Starz Kids & Family","TCM","The Movie Channel","The Movie Channel Xtra"};

    /**
     * These count as main even where a brand prefix would match, so "Starz Encore" stays main
     * while "Starz Encore Action" does not.
     */
    private static final Set<String> PREMIUM_MAIN=new HashSet<>(Arrays.asList("HBO","Cinemax","Showtime 2","Paramount+ with SHOWTIME","Starz","Starz Encore","EPIX","MGM+","The Movie Channel","ScreenPix","MoviePlex","Sony Movie Channel","Flix"));
    private static final String[] PREMIUM_BRANDS=new String[]{"HBO","Cinemax","Showtime","Starz","EPIX","MGM+","The Movie Channel","ScreenPix","Flix"};
    private RecommendedNetworks(){}

    static boolean secondary(String name){
        // A PREMIUM_MAIN hit decides at once; "Showtime 2" is the single member classed as
        // secondary.
        if(PREMIUM_MAIN.contains(name)) return "Showtime 2".equals(name);
        if(name.equals("C-SPAN 2")||name.equals("C-SPAN 3")) return true;
        // A brand followed by a space marks a name as secondary, so "HBO Hits" and "EPIX 2" go
        // last, whereas "ESPN 2" stays main because ESPN is not a listed brand.
        for(String brand:PREMIUM_BRANDS) if(name.startsWith(brand+" ")||name.equals(brand+" 2")) return true;
        return name.equals("IndiePlex")||name.equals("RetroPlex");
    }

    /** Main channels in catalog order, followed by the secondary ones. */
    static List<String> fillOrder(){
        ArrayList<String> main=new ArrayList<>(),rest=new ArrayList<>();
        // Stable partition: each list keeps catalog order, so "HBO" stays among the main names and
        // "HBO Comedy" lands after all of them.
        for(String name:NAMES)(secondary(name)?rest:main).add(name);
        main.addAll(rest); return main;
    }
    static int block(String name){
        int at=-1; for(int i=0;i<NAMES.length;i++) if(NAMES[i].equals(name)){at=i;break;}
        // Names not in NAMES, including null, get 0, which matches no block code.
        if(at<0) return 0;
        // Each test compares against the start of the next group; "Bravo" falls after "A&E" but
        // before "American Heroes", giving ENTERTAINMENT.
        if(at<index("ACC Network")) return NEWS;
        if(at<index("A&E")) return SPORTS;
        if(at<index("American Heroes")) return ENTERTAINMENT;
        if(at<index("Baby First")) return LIFESTYLE;
        if(at<index("Cinemax")) return KIDS;
        return MOVIES;
    }
    private static int index(String name){
        for(int i=0;i<NAMES.length;i++) if(NAMES[i].equals(name))return i;
        return NAMES.length;
    }
}
