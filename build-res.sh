#!/usr/bin/env bash
# Called by Maven in generate-sources. Puts the AARs' classes on the class paths, links the app's
# resources with theirs and the V2Ray stand-in's through Debian's aapt into target/app.apk, writes
# R for the app and for each library package, and tells Robolectric where the apk is.
set -euo pipefail
cd "$(dirname "$0")"
t=target
pkg=app.alnovio.alnovio_vpn
rm -rf "$t/aar/unpacked" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_args=(-S src/main/res -S stubs/v2ray/res)
manifests=(stubs/v2ray/AndroidManifest.xml)
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/unpacked/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    # Test-scope AARs (Robolectric's) go on the test class path only.
    dest="$t/classes"
    [ -f "$t/aar/main/$name.aar" ] || dest="$t/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
    done
    [ "$dest" = "$t/classes" ] || continue
    manifests+=("$dir/AndroidManifest.xml")
    if [ -d "$dir/res" ]; then
        # Forms that aapt 10 refuses, rewritten.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)" */>#<item type="id" name="\1"/>#g' \
            -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' {} +
        find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$dir/res")
    fi
done

aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/app.apk"

# The app's R, with nested classes that each library's R extends, so that the libraries' compiled
# references to their own R resolve to the same ids.
app_r="$t/generated-sources/r/${pkg//.//}/R.java"
sed -i 's/public static final class/public static class/' "$app_r"
classes=$(sed -n 's/^ *public static class \([a-z_]*\) {/\1/p' "$app_r")
for manifest in "${manifests[@]}"; do
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1
done | sort -u | while read -r lib; do
    [ "$lib" != "$pkg" ] || continue
    file="$t/generated-sources/r/${lib//.//}/R.java"
    mkdir -p "$(dirname "$file")"
    {
        echo "package $lib;"
        echo "public final class R {"
        for c in $classes; do echo "    public static final class $c extends $pkg.R.$c {}"; done
        echo "}"
    } > "$file"
done

echo "android_resource_apk=$(pwd)/$t/app.apk" > "$t/test-classes/com/android/tools/test_config.properties"
