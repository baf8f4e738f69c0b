#!/bin/bash
# Maven step of generate-sources: unpacks the AARs that Maven resolved (their classes into the
# class path folders), then compiles the app's resources with theirs by Debian's aapt into
# target/resources.ap_ and R.java.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/aars $t/classes $t/test-classes $t/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S src/main/res)
packages=()
runtime=$(tr ':' '\n' < $t/aars.txt)
for aar in $(tr ':' '\n' < $t/test-aars.txt); do
    dir=$t/aars/$(basename "$aar" .aar)
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    classes=$t/test-classes
    grep -qxF "$aar" <<< "$runtime" && classes=$t/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    # Test-only AARs give classes alone; the app's resources take only the runtime AARs'.
    [ $classes = $t/classes ] || continue
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    # R is made only for the libraries whose code reads their own R.
    if [ -f "$dir/classes.jar" ] && unzip -p "$dir/classes.jar" | grep -aq "${package//.//}/R\\$"; then
        packages+=("$package")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $framework "${res[@]}" \
    ${extra:+--extra-packages "$extra"} -J $t/generated-sources/r -F $t/resources.ap_
