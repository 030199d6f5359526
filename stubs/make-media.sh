#!/usr/bin/env bash
# Makes the media the IPTV provider stand-in (stubs/standin/ProviderServer) serves: a test pattern
# with a 1 kHz tone, encoded on this machine with Debian's ffmpeg. Nothing is fetched; the files
# are not committed.
#   usage: stubs/make-media.sh [folder]        (default: target/standin-media)
set -euo pipefail
out=${1:-target/standin-media}
mkdir -p "$out"
pattern=(-f lavfi -i "testsrc2=size=1280x720:rate=25" -f lavfi -i "sine=frequency=1000:sample_rate=48000")
# H.264 without B-frames (so decode order is display order), a key frame every 2 s, AAC stereo.
codecs=(-map 0:v -map 1:a -c:v libx264 -preset veryfast -profile:v main -pix_fmt yuv420p -bf 0 -g 50
        -b:v 800k -maxrate 800k -bufsize 800k -c:a aac -b:a 96k -ac 2 -ar 48000)
# live.ts: 8 s, a whole number of video frames (200) and AAC frames (375), one frame per PES so the
# stand-in can drop the encoder's extra audio frame; it loops the clip into the live, HLS and
# catch-up streams.
ffmpeg -hide_banner -loglevel error -y "${pattern[@]}" -t 8 "${codecs[@]}" -f mpegts -pes_payload_size 0 "$out/live.ts"
# vod.mp4: 20 s, index up front, for movies and episodes.
ffmpeg -hide_banner -loglevel error -y "${pattern[@]}" -t 20 "${codecs[@]}" -movflags +faststart "$out/vod.mp4"
# Channel logo and poster art.
ffmpeg -hide_banner -loglevel error -y -f lavfi -i "testsrc2=size=256x256" -frames:v 1 "$out/logo.png"
ffmpeg -hide_banner -loglevel error -y -f lavfi -i "testsrc2=size=400x600" -frames:v 1 "$out/poster.jpg"
echo "Media written to $out"
