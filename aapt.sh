#!/usr/bin/env bash
# Android resources for the Maven build: unpacks each AAR that copy-dependencies put in
# target/aars, adds its classes to target/classes, runs Debian's aapt over the app's res/
# and the AARs' (R.java and the resource package that Robolectric loads), and compiles R.
set -e
t=$PWD/target
rm -rf "$t/aar" "$t/r"
mkdir -p "$t/classes" "$t/r"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    mkdir -p "$d" && (cd "$d" && jar xf "$a")
    [ -f "$d/classes.jar" ] && (cd "$t/classes" && jar xf "$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/r" -F "$t/resources.ap_"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)
