#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AndroidX/Material libraries that
# maven-dependency-plugin copied, packs the stand-in rootfs into an asset, and
# makes R and the resource package (target/app.ap_) with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/android-libs-unpacked" "$target/generated-sources/r" "$target/generated-assets"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/generated-assets"

res_dirs=()
packages=()
for library in "$target"/android-libs/*; do
    name=$(basename "$library")
    if [[ "$library" == *.jar ]]; then
        unzip -q -o "$library" -d "$target/classes" -x 'META-INF/*'
        continue
    fi
    dir="$target/android-libs-unpacked/${name%.aar}"
    mkdir -p "$dir"
    unzip -q -o "$library" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    if [ -d "$dir/res" ]; then
        # Debian's aapt v1 reads neither formats on android: attributes, <id/> items nor "@id/" references to ids it has not met.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
            -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
        find "$dir/res" -path '*/layout*/*.xml' -exec sed -i 's/"@id\//"@+id\//g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    # androidx.lifecycle.runtime's R$id is kept in src/main/java.
    if [ -s "$dir/R.txt" ] && [ "$package" != androidx.lifecycle.runtime ]; then
        packages+=("$package")
    fi
done
for library in "$target"/android-test-libs/*.aar; do
    unzip -q -o -p "$library" classes.jar > "$target/test-lib-classes.jar"
    unzip -q -o "$target/test-lib-classes.jar" -d "$target/test-classes" -x 'META-INF/*'
done

# The rootfs stand-in goes into the app as the archive that RootFSInstaller extracts.
tar -cJf "$target/generated-assets/rootfs.tar.xz" -C stubs/rootfs .

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -A src/main/assets -A stubs/assets -A "$target/generated-assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/app.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$base/$target/app.ap_
android_custom_package=com.pangyapp
EOF
