#!/usr/bin/env bash
# Build step, run by exec-maven-plugin in generate-sources (no Gradle or Android SDK here):
# Maven puts no AAR on a class path and knows no Android resources. This unpacks each AAR's classes
# (target/aars/main into target/classes, target/aars/test into target/test-classes), then runs aapt once
# over the app's manifest and every library's res/ to make R for the app and for each library package
# (target/generated-sources/r) and the resource table that Robolectric loads (target/resources.ap_).
set -euo pipefail
framework_res=$1
work=target/aar-unpacked
rm -rf "$work" target/generated-sources/r
mkdir -p "$work" target/classes target/test-classes target/generated-sources/r
res_dirs=()
packages=()
for scope in main test; do
  classes=target/classes
  [ "$scope" = test ] && classes=target/test-classes
  for aar in target/aars/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # The test copy holds every AAR; those of the main scope are on the test class path already.
    [ "$scope" = test ] && [ -e target/aars/main/"$(basename "$aar")" ] && continue
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ]; then
      # aapt 1 reads neither API 31's android:lStar nor aapt2's <id name="x"/> shorthand.
      find "$dir/res" -name '*.xml' -exec sed -i -e '/android:lStar/d' \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  done
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -M src/main/AndroidManifest.xml \
  "${res_dirs[@]}" -I "$framework_res" -J target/generated-sources/r -F target/resources.ap_
