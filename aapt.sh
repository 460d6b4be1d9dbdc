#!/usr/bin/env bash
# Run by the build (generate-sources): unpacks the AARs that the build copied to target/aar/<scope>,
# puts their classes in target/classes (target/test-classes for the tests' own) and makes R and
# target/resources.ap_ with Debian's aapt.
set -e
cd target
res=()
for aar in aar/*/*.aar; do
    dir=${aar%.aar}
    classes=classes
    [[ $aar != aar/test/* ]] || classes=test-classes
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d $classes
    if [ -d "$dir/res" ]; then
        # aapt v1 does not know the <id name="x"/> shorthand.
        find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$dir/res")
    fi
done
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S ../stubs/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
    --extra-packages androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate
