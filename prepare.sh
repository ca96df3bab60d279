#!/usr/bin/env bash
# Run by Maven before compiling: puts the classes of the AARs and jars in target/aar on the class
# path (target/classes), writes each AAR's R class from its R.txt into target/gen, and links the
# app's manifest, resources and assets with Debian's aapt into target/app.ap_ for Robolectric.
set -e
cd target
for a in aar/*; do
  case $a in
    *.jar) unzip -qo "$a" -d classes -x 'META-INF/*' ;;
    *.aar) d=${a%.aar}; unzip -qo "$a" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
      if [ -s "$d/R.txt" ]; then
        p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
        mkdir -p "gen/${p//.//}"
        awk -v p="$p" 'BEGIN { print "package " p ";\npublic final class R {" }
          $2 != t { if (t) print "}"; t = $2; print "public static final class " t " {" }
          { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; print "public static " $1 " " $3 " = " v ";" }
          END { if (t) print "}"; print "}" }' "$d/R.txt" > "gen/${p//.//}/R.java"
      fi ;;
  esac
done
aapt package -f -M ../src/main/AndroidManifest.xml -S ../src/main/res -A ../src/main/assets -A ../src/test/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F app.ap_
