#!/bin/sh
# Stand-in for the meeting service's pack: builds DIR/pack.zip with meeting.exe, stopper.exe and
# their signatures meetingsig.dat and stoppersig.dat, made with signer.key. Prints the pack's size.
set -e
stubs=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d)
cp "$stubs/meeting.exe" "$stubs/stopper.exe" "$work"
openssl dgst -sha256 -sign "$stubs/signer.key" -out "$work/meetingsig.dat" "$work/meeting.exe"
openssl dgst -sha256 -sign "$stubs/signer.key" -out "$work/stoppersig.dat" "$work/stopper.exe"
jar cfM "$1/pack.zip" -C "$work" .
rm -r "$work"
wc -c < "$1/pack.zip"
