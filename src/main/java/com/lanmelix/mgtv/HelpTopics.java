/*
 * Builds the in-app help content as an ordered list of topics, each with a title, a summary, an
 * icon key and a fixed list of question and answer entries. all() builds everything afresh on each
 * call, using the private q and list helpers, so callers get a new outer list they may change,
 * while each topic's answers list cannot be modified through it. Exactly one entry, the Stream
 * check answer, carries an action key, which lets a screen open a tool instead of only showing
 * text. Every other entry has a null action.
 */
package com.lanmelix.mgtv;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Help copy, grouped into topics of questions and answers. */
final class HelpTopics {
    /**
     * Action key on the Stream check answer; a screen can compare an Answer's action with this
     * value to decide what OK opens.
     */
    static final String STREAM_CHECK = "stream_check";
    static final String WEB = "https://acmetv.example/help";

    /**
     * One help entry; action stays null unless choosing the entry should trigger something beyond
     * reading the answer.
     */
    static final class Answer {
        final String question, answer;
        final String action;
        /**
         * Delegates with a null action, the form used by all entries but one.
         */
        Answer(String question, String answer) { this(question, answer, null); }
        Answer(String question, String answer, String action) { this.question = question; this.answer = answer; this.action = action; }
    }
    /**
     * A help section; icon is a key string that the display side maps to an image.
     */
    static final class Topic {
        final String title, summary, icon;
        final List<Answer> answers;
        Topic(String title, String summary, String icon, List<Answer> answers) {
            // Collections.unmodifiableList wraps the given list without copying it, so the topic
            // stays fixed only because list() hands over a fresh list that nothing else keeps.
            this.title = title; this.summary = summary; this.icon = icon; this.answers = Collections.unmodifiableList(answers);
        }
    }

    /**
     * Holds only static data and helpers, so there are no instances.
     */
    private HelpTopics() {}
    private static Answer q(String question, String answer) { return new Answer(question, answer); }
    private static Answer q(String question, String answer, String action) { return new Answer(question, answer, action); }
    /**
     * Returns a new ArrayList rather than a view over the varargs array, so each topic owns its
     * own backing list.
     */
    private static List<Answer> list(Answer... answers) {
        ArrayList<Answer> out = new ArrayList<>();
        Collections.addAll(out, answers);
        return out;
    }

    /**
     * Returns six topics in display order: Getting started, Watching live TV, Movies & Series,
     * Recordings & reminders, Account & profiles and Troubleshooting. Nothing is cached, so
     * repeated calls share no Topic or Answer objects.
     */
    static List<Topic> all() {
        ArrayList<Topic> topics = new ArrayList<>();
        topics.add(new Topic("Getting started", "Connect, choose channels, update", "home", list(
                q("How do I connect my TV service?",
                        "Go to Settings › TV Sources › Add a source. Scan the QR code with your phone, or type your details with the remote. Your sign-in stays on this TV and is never sent to Acme TV."),
                q("How do I choose my channels?",
                        "Settings › Channels & Guide › Choose channels. Search, check the channels you want, then choose Save & close (or press Menu)."),
                q("How do I update Acme TV?",
                        "Open Downloader, enter 4807512 and choose Install. It updates in place and keeps your setup. Don't uninstall first."))));
        topics.add(new Topic("Watching live TV", "The guide, numbers, picture", "guide", list(
                q("How does the guide work?",
                        "OK plays what's on now in the preview; OK again goes full screen. Press and hold OK to go straight to full screen. OK on a later program opens its page. Menu shows the channel's options."),
                q("How do I jump to a channel?",
                        "Type the channel number with the number keys. RW and FF move a whole page through the guide."),
                q("The picture doesn't fill the screen",
                        "Settings › Picture & Sound › Fill the screen should be Automatic. While watching, Menu › Picture shows a channel at its original size."))));
        topics.add(new Topic("Movies & Series", "Resume, seasons, next episode", "movies", list(
                q("How do I pick up where I left off?",
                        "Open the movie or show and choose Resume. Start over plays from the beginning. Continue watching on the Movies & Series page lists what you started."),
                q("How do I watch the next episode?",
                        "Near the end of an episode, Up next appears so you can start the next one. A series page also lists every season and episode."))));
        topics.add(new Topic("Recordings & reminders", "Record, Remind me, storage", "record", list(
                q("How do I record a program?",
                        "Open a program's page from the guide and choose Record, or Record series for every episode. Your recordings are in Recordings."),
                q("How do I set a reminder?",
                        "Open a program's page and choose Remind me. When it starts, a card counts down and switches to the channel unless you choose Dismiss."),
                q("Can I watch one channel while recording another?",
                        "Only if your plan allows more than 1 stream. Settings › TV Sources › Connections in your plan shows how many you have."))));
        topics.add(new Topic("Account & profiles", "Profiles, Kids, membership", "profile", list(
                q("How do I switch who's watching?",
                        "Choose Switch profile on the Account page, or pick a profile on Who's watching when Acme TV starts."),
                q("How do Kids profiles work?",
                        "Kids profiles show only the channels and categories a parent approves. Set a parent PIN in Manage profiles to protect them."),
                q("Where are my membership and TVs?",
                        "The Account & Subscription page shows your membership and your TVs. Manage account opens them on your phone."))));
        // The last topic, holding the single entry with an action (STREAM_CHECK) and the entry
        // that builds its text from WEB.
        topics.add(new Topic("Troubleshooting", "Buffering, a channel won't play", "warning", list(
                q("A channel says \"Could not play\"",
                        "Try another channel first. If others play, that channel may be down at your provider for a moment; Acme TV tries its backup copies on its own."),
                q("Another TV is using your provider",
                        "Your plan allows a set number of streams at once. Stop watching on the other TV, then choose the channel again."),
                q("Why does a channel sometimes buffer?",
                        "Acme TV keeps a buffer ahead on every channel. When your provider starts sending a channel slower than it plays, Acme TV reconnects, then tries the channel's other version or another copy, before the picture stops. If only one channel buffers, it's usually that channel at your provider. 5 GHz Wi-Fi or an Ethernet adapter helps when every channel buffers."),
                q("Which channels are likely to buffer?",
                        "Stream check tests every channel in your lineup, one at a time, and lists the ones most likely to buffer, and why. It takes about 20 seconds per channel, and watching stops while it runs. Press OK to open Stream check.",
                        STREAM_CHECK),
                q("The guide shows the wrong programs",
                        "Settings › Channels & Guide › Fix guide listings. Choose the channel, then the listings that match what's playing."),
                q("Still stuck?",
                        "Scan the QR code to visit " + WEB.replace("https://", "") + " and email support. If support asks, open Support tools."))));
        return topics;
    }
}
