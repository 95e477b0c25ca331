#!/bin/sh
# Run by Maven in generate-sources, from target/: puts the classes of the support library's AARs
# on the class path, makes R and the resource package with Debian's aapt, and tells Robolectric
# where that package is.
set -e
basedir=$(cd .. && pwd)
mkdir -p classes aar-res generated-sources/r test-classes/com/android/tools
for f in aar/*.aar; do
  n=$(basename "$f" .aar)
  if unzip -l "$f" classes.jar > /dev/null 2>&1; then
    unzip -p "$f" classes.jar > "aar/$n.jar"
    unzip -qo "aar/$n.jar" -d classes -x 'META-INF/*'
  fi
done
unzip -qo aar/recyclerview-v7.aar 'res/*' -d aar-res/recyclerview-v7
aapt package -f -m -J generated-sources/r -M "$basedir/src/main/AndroidManifest.xml" \
  -S "$basedir/src/main/res" -S aar-res/recyclerview-v7/res --auto-add-overlay \
  --extra-packages android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_
printf 'android_resource_apk=%s\nandroid_custom_package=com.qualelia.mcbruninho\n' \
  "$(pwd)/resources.ap_" > test-classes/com/android/tools/test_config.properties
