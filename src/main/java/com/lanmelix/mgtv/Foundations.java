/*
 * Holds build-wide feature switches and a few tuning numbers as static final constants. Nothing
 * here is computed or changed at run time.
 */
package com.lanmelix.mgtv;

/** Feature switches. */
final class Foundations {
    /**
     * The private constructor stops instances from being made, so members are read as
     * Foundations.NAME.
     */
    private Foundations() {}

    /**
     * Each of these booleans is a compile-time constant, so a branch guarded by one that reads
     * false never runs. Under the language's rules for constants, classes that read a value keep a
     * copy of it, so changing a value means rebuilding those readers as well.
     */
    static final boolean DISCOVERY_2511 = true;
    static final boolean CINEMA_2512 = true;
    static final boolean LIVE_2513 = true;
    static final boolean TVDB_2514 = true;
    static final boolean TVMAZE_GUIDE_2514 = true;
    static final boolean TVMAZE_DAILY = true;
    static final boolean LIGHT_2515 = true;
    static final boolean SCREENS_2514 = true;
    static final boolean GUIDE_2516 = true;
    static final boolean PLAIN_2516 = true;
    /**
     * This is one of only three false switches, with FAST_START and WIFI_LOW_LATENCY_2525; every
     * other boolean here is true.
     */
    static final boolean NO_TIMESHIFT_2517 = false;
    static final boolean NO_TMDB_2516 = true;
    static final boolean NO_REDIRECT_MEMORY_2516 = true;
    static final boolean DELIVERY_HISTORY = true;
    static final boolean SURVEY_EXTENDED_2580 = true;
    static final boolean VOLUME_LEVELING_2577 = true;
    static final boolean CUSHION_2518 = true;
    static final boolean SETUP_SPEED_2577 = true;
    static final boolean VOICE_AUTOLISTEN_2584 = true;
    static final boolean VOICE_PREVIEW_2584 = true;
    static final boolean VOICE_REGION_OVERRIDE_2584 = true;
    static final boolean VOICE_TRANSCRIPT_CHIP_2584 = true;
    static final boolean US_FEED_PREFERRED_2584 = true;
    static final boolean LIVE_FORMAT_BANNER_2584 = true;
    static final boolean INTL_CHIP_2584 = true;
    static final boolean INTERLACE_HINT_2581 = true;
    static final boolean PICK_BEST_COPY_2580 = true;
    static final boolean SPORTS_60_2580 = true;
    static final boolean SPORTS_60_SWAP_2584 = true;
    static final boolean FRESH_GUIDE = true;
    static final boolean FAST_START = false;
    /**
     * Using 2.0 makes this floating division, giving about 0.667; written as 2 / 3 it would be
     * integer division and give 0.
     */
    static final double WINDOW_LIMIT = 2.0 / 3;
    static final boolean WIFI_LOW_LATENCY_2525 = false;
    static final boolean QUALITY_FIRST = true;
    static final boolean GATE_2518 = true;
    static final boolean ONE_DECODER_2522 = true;
    static final boolean FREEZE_2522 = true;
    static final boolean COVER_2520 = true;
    /**
     * This is a millisecond value of zero, not a boolean switch.
     */
    static final long PREVIEW_IDLE_MS = 0L;
    /**
     * This is a millisecond value, 450 ms.
     */
    static final long SURF_SETTLE_MS = 450L;
    static final boolean LIMIT_ONLY_ON_REFUSAL = true;
    static final boolean PIECE_RESCUE_2558 = true;
    static final boolean PAUSE_SNAPSHOTS_2558 = true;
    static final boolean MEMORY_AWARE_BUFFER_2548 = true;
    static final boolean SLOW_DELIVERY = true;
    static final boolean SMOOTH_START = true;
    static final boolean BUSY_2525 = true;
    static final boolean HD_CAP_2525 = true;
    static final boolean DEAD_SERVER_2525 = true;
    static final boolean ADDRESS_REFRESH_2557 = true;
    static final boolean QUICK_RETRY_2555 = true;
    static final boolean HLS_QUICK_RETRY_2556 = true;
    static final boolean BACKUP_SERVER_2525 = true;
    static final boolean RESUME_2525 = true;
    static final boolean DNS_2525 = true;
    static final boolean REMOTE_ANYWHERE_2526 = true;
    static final boolean STANDBY_2525 = true;
    static final boolean PHONE_REMOTE_2523 = true;
    static final boolean CUTOFF_2525 = true;
    static final boolean STEADY_2517 = true;
    static final boolean MEMORY_REPORT_2551 = true;
    static final boolean CATALOG_DB_2519 = true;
    static final boolean SETTINGS_INDEX_2519 = true;
    static final boolean MULTIVIEW_2586 = true;
    static final boolean MULTIVIEW_CHANNEL_CHANGE_2588 = true;
    static final boolean LIGHTER_COPY_2525 = true;
    static final boolean FULLSCREEN_FOCUS_2540 = true;
    static final boolean STAY_ON_SHOW_2550 = true;
    static final boolean FOCUS_RESCUE_2551 = true;
    static final boolean QUIET_DOWNLOADS = true;
    static final boolean MEMORY_AUTO_2553 = true;
    static final boolean BANNER_BUTTONS_2553 = true;
    static final boolean GUIDE_RETURN_2552 = true;
    static final boolean CLOSE_CALLS_2554 = true;
    static final boolean RECORDING_MARGINS_2589 = true;
    static final boolean RECORDING_PATIENT_RECONNECT_2589 = true;
    static final boolean LOG_LESS_2560 = true;
    static final boolean SAME_SHOW_2559 = true;
    /**
     * CINEMA_2512 and CINEMA_2513 are separate constants, so setting one leaves the other as it
     * is; the same holds for the several GUIDE_ and CARDS_ entries.
     */
    static final boolean CINEMA_2513 = true;
    static final boolean SPEED_2535 = true;
    static final boolean FAST_SEARCH = true;
    static final boolean TIMESHIFT = true;
    static final boolean PIN_PAD_2539 = true;
    static final boolean SCAN_ONLY_WITH_FREE_CONNECTION = true;
    static final boolean LIGHT_LOG = true;
    static final boolean LIGHT_PLAYBACK = true;
    static final boolean LIGHT_SCREEN_THREAD = true;
    static final boolean SYNC_ECHO_GUARD = true;
    static final boolean KIDS_2542 = true;
    static final boolean NAV_2538 = true;
    static final boolean ONE_BAR_2521 = true;
    static final boolean INTENT_2518 = true;
    static final boolean SIMPLE_2518 = true;
    static final boolean LOADING_METER_2520 = true;
    static final boolean AHEAD_METER_2517 = true;
    static final boolean CARDS_2516 = true;
    static final boolean CARDS_2517 = true;
    static final boolean PHONE_LINK_2541 = true;
    static final boolean UPCOMING_ALL_2527 = true;
    static final boolean MODERN_GUIDE_2527 = true;
    static final boolean GUIDE_2520 = true;
    static final boolean GUIDE_DAY_2525 = true;
    static final boolean GUIDE_2528 = true;
    static final boolean GUIDE_2529 = true;
    static final boolean GUIDE_2530 = true;
    static final boolean GUIDE_2531 = true;
    static final boolean GUIDE_2533 = true;
    static final boolean BROWSE_2534 = true;
    static final boolean METADATA_FILL = true;
    static final boolean REAL_ARTWORK_2561 = true;
    static final boolean GUIDE_TIMEOUT_2562 = true;
    static final boolean FILM_FILL_2564 = true;
    static final boolean FILL_SCREEN_2563 = true;
    static final boolean SEAMLESS_2565 = true;
    static final boolean GUIDE_RESCUE_2566 = true;
    static final boolean GUIDE_NAMES_2567 = true;
    static final boolean GUIDE_BLEND_2567 = true;
    static final boolean PROVIDER_DOWN_2568 = true;
    static final boolean PHONE_REMOTE_DAEMON_2584 = true;
    static final boolean PHONE_POWER_CLOSES_2583 = true;
    static final boolean PHONE_HOME_2583 = true;
    static final boolean RECONNECT_FAST_2578 = true;
    static final boolean CALM_2515 = true;
    static final boolean PAUSE_CAUSE = true;
    static final boolean CALM_LOAD_2582 = true;
    static final boolean FOREIGN_FEED_2583 = true;
    static final boolean WIFI_TIP_2525 = true;
    static final boolean GUIDE_HINTS_2590 = true;
    static final boolean GUIDE_SHADE_2590 = true;
    static final boolean GUIDE_MATCHUP_2590 = true;
    static final boolean GUIDE_MARKERS_2590 = true;
    static final boolean CHANNEL_MEMORY = true;
    static final boolean CONNECTIONS_ARE_INFO = true;
    static final boolean GUIDE_DB = true;
    static final boolean ONE_STREAM_TO_WATCH = true;
    static final boolean RESCUE_COPIES = true;
    static final boolean SPLIT_STORAGE = true;
    static final boolean VERSION_CHOICE = true;
}
