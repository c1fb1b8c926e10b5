#!/bin/sh
# One-time machine setup for the Maven/Robolectric build (Debian): Debian's aapt makes R and the
# resource package against the framework's resources; antrun unzips the AndroidX AARs.
set -e
if ! command -v aapt >/dev/null || ! command -v unzip >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends aapt android-framework-res unzip
fi
