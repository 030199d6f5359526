/*
 * Routes each media item to an HLS, bounded progressive or default media source and wraps their
 * transport-stream extractors so that every track's samples feed a shared TrackInputEvidence and
 * valid CEA-708 (DTVCC) bytes on the fallback 708 caption track raise a flag. createMediaSource
 * clears both pieces of state before building a source; extractor init clears the evidence again.
 * The player's loading threads write the state, and callers read it through the query methods.
 * Configuration setters are passed on to every underlying factory that exists, so that all three
 * paths stay consistent.
 */
package com.lanmelix.mgtv;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.TimestampAdjuster;
import androidx.media3.common.util.Util;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.hls.BundledHlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.DefaultHlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsExtractorFactory;
import androidx.media3.exoplayer.hls.HlsMediaChunkExtractor;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.ts.DefaultTsPayloadReaderFactory;
import androidx.media3.extractor.ts.TsExtractor;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The three factories below share the two observation fields, so evidence from whichever source
 * was created last is what the query methods report.
 */
@SuppressWarnings("deprecation")
final class NativeCaptionMediaSources implements MediaSource.Factory {
    private final DefaultMediaSourceFactory defaults;
    private final ProgressiveMediaSource.Factory boundedLive;
    private final HlsMediaSource.Factory hls;
    /**
     * Set once any observed fallback 708 track carries a valid DTVCC triplet; cleared only in
     * createMediaSource, not on extractor re-init.
     */
    private final AtomicBoolean broadcast708Data = new AtomicBoolean();
    /**
     * Reset both per media item and on each wrapped TsExtractor init; HLS chunk extractors do not
     * reset it, so evidence accumulates across segments.
     */
    private final TrackInputEvidence trackInputs = new TrackInputEvidence();

    NativeCaptionMediaSources(Context context, DataSource.Factory mediaDataSource) {
        // One data source serves both media and playlist requests.
        this(context, mediaDataSource, mediaDataSource);
    }

    NativeCaptionMediaSources(
            Context context, DataSource.Factory mediaDataSource, DataSource.Factory playlistDataSource
    ) {
        // Chunkless 708 off, so boundedLive stays null and direct streams go through the default
        // factory.
        this(context, mediaDataSource, playlistDataSource, false);
    }

    NativeCaptionMediaSources(
            Context context,
            DataSource.Factory mediaDataSource,
            DataSource.Factory playlistDataSource,
            boolean allowChunkless708
    ) {
        // Wraps any TsExtractor produced for progressive streams inside the default factory.
        ObservingExtractors progressiveFactory = new ObservingExtractors();
        defaults = new DefaultMediaSourceFactory(context, progressiveFactory)
                .setDataSourceFactory(mediaDataSource);
        // Null unless allowChunkless708; every later use of it checks for null first.
        boundedLive = allowChunkless708
                ? new ProgressiveMediaSource.Factory(mediaDataSource, new ObservingExtractors())
                        // Check whether to continue loading every 64 KiB.
                        .setContinueLoadingCheckIntervalBytes(65_536)
                : null;
        // Chunkless preparation is disabled, so tracks come from extracting real segments, which
        // the wrapped extractor factory can observe and where it can add the fallback caption
        // formats.
        hls = new HlsMediaSource.Factory(playlistDataSource)
                .setAllowChunklessPreparation(false)
                .setExtractorFactory(new BroadcastHlsExtractor());
    }

    long encodedInputBitrate() {
        return trackInputs.encodedBitrate();
    }

    String trackInputEvidence() {
        return trackInputs.evidence();
    }

    boolean hasUnambiguousVideoTimestampRegression() {
        return trackInputs.hasUnambiguousVideoTimestampRegression();
    }

    boolean hasBroadcast708Data() {
        return broadcast708Data.get();
    }

    /**
     * Builds a new list on each call; both extractor paths pass it to the TS readers as their
     * caption formats, and the ids here are what isFallback708 matches.
     */
    static List<androidx.media3.common.Format> fallbackFormats() {
        return Arrays.asList(
                new androidx.media3.common.Format.Builder()
                        .setId("mg-broadcast-608")
                        .setLabel("Broadcast CC1")
                        .setSampleMimeType(MimeTypes.APPLICATION_CEA608)
                        .setAccessibilityChannel(1)
                        .build(),
                new androidx.media3.common.Format.Builder()
                        .setId("mg-broadcast-708")
                        .setLabel("Broadcast service 1")
                        .setSampleMimeType(MimeTypes.APPLICATION_CEA708)
                        .setAccessibilityChannel(1)
                        .build()
        );
    }

    /**
     * Requires both the fallback id and the 708 MIME type, so a stream's own 708 track with
     * another id is not treated as fallback.
     */
    static boolean isFallback708(androidx.media3.common.Format format) {
        return "mg-broadcast-708".equals(format.id)
                && MimeTypes.APPLICATION_CEA708.equals(format.sampleMimeType);
    }

    /**
     * Each track the extractor asks for gets a slot in trackInputs and a wrapping TrackOutput that
     * forwards every call unchanged after observing it.
     */
    private ExtractorOutput observeOutput(ExtractorOutput delegate) {
        return new ExtractorOutput() {
            @Override public TrackOutput track(int id, int type) {
                TrackOutput output = delegate.track(id, type);
                TrackInputEvidence.Slot slot = trackInputs.register(id, type);
                return new TrackOutput() {
                    private boolean broadcast;
                    @Override public void format(androidx.media3.common.Format format) {
                        // Re-evaluated on every format change, so a track that stops being the
                        // fallback 708 format stops being scanned.
                        broadcast = type == C.TRACK_TYPE_TEXT && isFallback708(format);
                        output.format(format);
                    }
                    @Override public int sampleData(DataReader input, int length, boolean allowEndOfInput,
                            int sampleDataType) throws IOException {
                        return output.sampleData(input, length, allowEndOfInput, sampleDataType);
                    }
                    @Override public void sampleData(ParsableByteArray data, int length, int sampleDataType) {
                        // Flag valid DTVCC (cc_type 2 or 3) triplets in the main sample data.
                        if (broadcast && sampleDataType == TrackOutput.SAMPLE_DATA_PART_MAIN) {
                            // Reads the backing array directly without moving the position, so the
                            // delegate still receives the full, unconsumed sample below.
                            byte[] wire = data.getData();
                            // Clamped to the array limit so a length running past valid data
                            // cannot index beyond it.
                            int end = Math.min(data.limit(), data.getPosition() + length);
                            // Steps through 3-byte cc_data triplets aligned to the current
                            // position; i + 2 < end ensures only whole triplets are examined.
                            for (int i = data.getPosition(); i + 2 < end; i += 3) {
                                int header = wire[i] & 0xff;
                                // Bit 0x04 is cc_valid and the low two bits are cc_type. For
                                // example, 0xFE gives valid with type 2 and sets the flag, while
                                // 0xFC gives type 0 (608 field 1) and is skipped.
                                if ((header & 0x04) != 0 && (header & 0x03) >= 2) {
                                    broadcast708Data.set(true);
                                    break;
                                }
                            }
                        }
                        output.sampleData(data, length, sampleDataType);
                    }
                    @Override public void sampleMetadata(long timeUs, int flags, int size, int offset,
                            CryptoData cryptoData) {
                        // Records time and size before forwarding, so evidence reflects every
                        // committed sample.
                        trackInputs.sample(slot, timeUs, size);
                        output.sampleMetadata(timeUs, flags, size, offset, cryptoData);
                    }
                };
            }
            @Override public void endTracks() {
                delegate.endTracks();
            }
            @Override public void seekMap(SeekMap seekMap) {
                delegate.seekMap(seekMap);
            }
        };
    }

    /**
     * Only init differs from the delegate: it clears the evidence and routes the output through
     * observeOutput; all other calls pass straight through.
     */
    private Extractor observeExtractor(Extractor delegate, @Nullable Uri uri) {
        return new Extractor() {
            @Override public boolean sniff(ExtractorInput input) throws IOException {
                return delegate.sniff(input);
            }
            @Override public void init(ExtractorOutput output) {
                trackInputs.reset();
                delegate.init(observeOutput(output));
            }
            @Override public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
                return delegate.read(input, seekPosition);
            }
            @Override public void seek(long position, long timeUs) {
                delegate.seek(position, timeUs);
            }
            @Override public void release() {
                delegate.release();
            }
            @Override public Extractor getUnderlyingImplementation() {
                return delegate.getUnderlyingImplementation();
            }
        };
    }

    /**
     * HLS counterpart of observeExtractor; recreate re-wraps the new delegate so replacement
     * extractors stay observed.
     */
    private HlsMediaChunkExtractor observeHls(HlsMediaChunkExtractor delegate) {
        return new HlsMediaChunkExtractor() {
            @Override public void init(ExtractorOutput output) {
                delegate.init(observeOutput(output));
            }
            @Override public boolean read(ExtractorInput input) throws IOException {
                return delegate.read(input);
            }
            @Override public boolean isPackedAudioExtractor() {
                return delegate.isPackedAudioExtractor();
            }
            @Override public boolean isReusable() {
                return delegate.isReusable();
            }
            @Override public HlsMediaChunkExtractor recreate() {
                return observeHls(delegate.recreate());
            }
            @Override public void onTruncatedSegmentParsed() {
                delegate.onTruncatedSegmentParsed();
            }
        };
    }

    /**
     * Clears observation state before choosing a path so the query methods describe only this
     * item.
     */
    @Override
    public MediaSource createMediaSource(MediaItem mediaItem) {
        trackInputs.reset();
        broadcast708Data.set(false);
        // HLS takes precedence; other direct streams use the bounded progressive factory when enabled.
        if (mediaItem.localConfiguration != null && Util.inferContentTypeForUriAndMimeType(
                mediaItem.localConfiguration.uri, mediaItem.localConfiguration.mimeType) == C.TYPE_HLS) {
            return hls.createMediaSource(mediaItem);
        }
        // Streams inferred as TYPE_OTHER (for example a bare .ts URL without a MIME type) use
        // boundedLive when it exists; everything else, including items without localConfiguration,
        // goes to defaults.
        if (boundedLive != null && mediaItem.localConfiguration != null
                && Util.inferContentTypeForUriAndMimeType(
                mediaItem.localConfiguration.uri, mediaItem.localConfiguration.mimeType)
                == C.TYPE_OTHER) {
            return boundedLive.createMediaSource(mediaItem);
        }
        return defaults.createMediaSource(mediaItem);
    }

    /**
     * Each setter below fans out to every existing factory and returns this for chaining.
     */
    @Override public MediaSource.Factory setSubtitleParserFactory(SubtitleParser.Factory parserFactory) {
        defaults.setSubtitleParserFactory(parserFactory);
        if (boundedLive != null) boundedLive.setSubtitleParserFactory(parserFactory);
        hls.setSubtitleParserFactory(parserFactory);
        return this;
    }

    @Override public MediaSource.Factory experimentalParseSubtitlesDuringExtraction(boolean parse) {
        defaults.experimentalParseSubtitlesDuringExtraction(parse);
        if (boundedLive != null) boundedLive.experimentalParseSubtitlesDuringExtraction(parse);
        hls.experimentalParseSubtitlesDuringExtraction(parse);
        return this;
    }

    /**
     * Reports only the default factory's types, although HLS is always handled by the separate hls
     * factory.
     */
    @Override public int[] getSupportedTypes() {
        return defaults.getSupportedTypes();
    }

    @Override public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider provider) {
        defaults.setDrmSessionManagerProvider(provider);
        if (boundedLive != null) boundedLive.setDrmSessionManagerProvider(provider);
        hls.setDrmSessionManagerProvider(provider);
        return this;
    }

    @Override public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy policy) {
        defaults.setLoadErrorHandlingPolicy(policy);
        if (boundedLive != null) boundedLive.setLoadErrorHandlingPolicy(policy);
        hls.setLoadErrorHandlingPolicy(policy);
        return this;
    }

    /**
     * A default extractors factory whose TsExtractor outputs are observed; each instance owns its
     * own delegate.
     */
    private final class ObservingExtractors implements ExtractorsFactory {
        private final DefaultExtractorsFactory delegate = new DefaultExtractorsFactory()
                .setTsSubtitleFormats(fallbackFormats())
                .setTsExtractorFlags(TsAccessUnitPolicy.detectSliceAccessUnits(
                        Build.MODEL, Build.VERSION.SDK_INT) ? DefaultTsPayloadReaderFactory.FLAG_DETECT_ACCESS_UNITS : 0);

        /**
         * Replaces TsExtractor entries in place and leaves every other container extractor
         * untouched.
         */
        private Extractor[] observe(Extractor[] extractors, @Nullable Uri uri) {
            for (int i = 0; i < extractors.length; i++) {
                if (extractors[i] instanceof TsExtractor) extractors[i] = observeExtractor(extractors[i], uri);
            }
            return extractors;
        }

        @Override public Extractor[] createExtractors() {
            return observe(delegate.createExtractors(), null);
        }

        @Override public Extractor[] createExtractors(Uri uri, Map<String, List<String>> headers) {
            return observe(delegate.createExtractors(uri, headers), uri);
        }

        @Override public ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory parserFactory) {
            delegate.setSubtitleParserFactory(parserFactory);
            return this;
        }

        @Override public ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean enabled) {
            delegate.experimentalSetTextTrackTranscodingEnabled(enabled);
            return this;
        }
    }

    /**
     * Builds HLS chunk extractors, using its own TsExtractor with the fallback caption formats
     * when the playlist declares no muxed captions; otherwise, or if sniffing fails, it uses the
     * regular factory. Both results are observed.
     */
    private final class BroadcastHlsExtractor implements HlsExtractorFactory {
        private final DefaultHlsExtractorFactory regular = new DefaultHlsExtractorFactory();
        /**
         * Kept in step with the regular factory by the setters below so the custom TsExtractor
         * parses subtitles the same way.
         */
        private SubtitleParser.Factory parser = new DefaultSubtitleParserFactory();
        private boolean parseDuringExtraction = true;

        @Override
        public @Nullable HlsMediaChunkExtractor createExtractor(
                Uri uri, androidx.media3.common.Format format, @Nullable List<androidx.media3.common.Format> muxedCaptions,
                TimestampAdjuster timestampAdjuster, Map<String, List<String>> responseHeaders,
                ExtractorInput firstSegmentExtractorInput, PlayerId playerId) throws IOException {
            // Only a null caption list takes the custom path; any declared list, even an empty
            // one, goes to the regular factory.
            if (muxedCaptions == null) {
                int flags = DefaultTsPayloadReaderFactory.FLAG_IGNORE_SPLICE_INFO_STREAM;
                // With a CODECS attribute, TS streams it does not list are skipped; for example
                // "avc1.64001f" alone sets the ignore-AAC flag but keeps H.264. Splice info is
                // always ignored.
                if (format.codecs != null && !format.codecs.isEmpty()) {
                    if (!MimeTypes.containsCodecsCorrespondingToMimeType(format.codecs, MimeTypes.AUDIO_AAC)) {
                        flags |= DefaultTsPayloadReaderFactory.FLAG_IGNORE_AAC_STREAM;
                    }
                    if (!MimeTypes.containsCodecsCorrespondingToMimeType(format.codecs, MimeTypes.VIDEO_H264)) {
                        flags |= DefaultTsPayloadReaderFactory.FLAG_IGNORE_H264_STREAM;
                    }
                }
                // When subtitles are not parsed during extraction, raw subtitle data is emitted
                // and no parser is given; 112_800 bytes is 600 TS packets of 188 bytes for
                // timestamp searching.
                TsExtractor extractor = new TsExtractor(
                        TsExtractor.MODE_HLS,
                        parseDuringExtraction ? 0 : TsExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA,
                        parseDuringExtraction ? parser : SubtitleParser.Factory.UNSUPPORTED,
                    timestampAdjuster,
                    new DefaultTsPayloadReaderFactory(flags, fallbackFormats()),
                    112_800);
                boolean sniffed;
                // The peek position is reset even if sniffing throws, so whichever extractor is
                // used next reads the segment from its start.
                try {
                    sniffed = extractor.sniff(firstSegmentExtractorInput);
                } finally {
                    firstSegmentExtractorInput.resetPeekPosition();
                }
                if (sniffed) {
                    return observeHls(new BundledHlsMediaChunkExtractor(extractor, format, timestampAdjuster));
                }
            }
            // Fallback path; the regular factory's result is wrapped too, so evidence is gathered
            // either way.
            return observeHls(regular.createExtractor(uri, format, muxedCaptions, timestampAdjuster,
                    responseHeaders, firstSegmentExtractorInput, playerId));
        }

        @Override public HlsExtractorFactory setSubtitleParserFactory(SubtitleParser.Factory parserFactory) {
            parser = parserFactory;
            regular.setSubtitleParserFactory(parserFactory);
            return this;
        }

        @Override public HlsExtractorFactory experimentalParseSubtitlesDuringExtraction(boolean parse) {
            parseDuringExtraction = parse;
            regular.experimentalParseSubtitlesDuringExtraction(parse);
            return this;
        }

        /**
         * Text output formats are decided entirely by the regular factory.
         */
        @Override public androidx.media3.common.Format getOutputTextFormat(androidx.media3.common.Format format) {
            return regular.getOutputTextFormat(format);
        }
    }
}
