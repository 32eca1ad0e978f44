#!/bin/bash
# Runs Debian's aapt (v1) over the app's res/ plus every unpacked AAR's res/ (dirs with -vNN, NN>29, skipped),
# writes R.java for the app package and every library package that has an R.txt, the resource APK that
# Robolectric loads, and com/android/tools/test_config.properties pointing Robolectric at it.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MAXV=29
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: apt-get install -y android-framework-res" >&2; exit 1; }
# unzip each AAR copied by maven-dependency-plugin (target/aar-files/{main,test}) into target/aar{,-test}/<name>/
for scope in main test; do
  dest=$T/aar; [ $scope = test ] && dest=$T/aar-test
  mkdir -p $dest
  for f in $T/aar-files/$scope/*.aar; do
    [ -e "$f" ] || continue
    n=$(basename "$f" .aar)
    if [ ! -d "$dest/$n" ] || [ "$f" -nt "$dest/$n" ]; then
      rm -rf "$dest/$n"; mkdir -p "$dest/$n"; (cd "$dest/$n" && jar xf "$OLDPWD/$f")
    fi
  done
done
# the manifest placeholder that Gradle's merger would fill: ${packageName}
sed 's/\${packageName}/us.calvozo.livelearn/g' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
# aapt links against API 29, which has no "microphone" service type (API 30): its copy goes without it
mkdir -p $T/aapt && sed 's/ android:foregroundServiceType="microphone"//' $T/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
rm -rf $T/res-merged $T/generated-sources/r
mkdir -p $T/res-merged $T/generated-sources/r
M=$T/res-merged
# aapt v1 mishandles attrs declared inside <declare-styleable> of a second -S (overlay) dir, so everything is
# merged into ONE res dir: values* by merge_values.py, other files: first one wins (app first).
merge_res() { # $1 = res dir
  local rd name v f
  for rd in "$1"/*; do
    [ -d "$rd" ] || continue
    name=$(basename "$rd")
    v=$(echo "$name" | grep -o -- '-v[0-9][0-9]*' | tr -d 'v-' || true)
    if [ -n "$v" ] && [ "$v" -gt $MAXV ]; then continue; fi   # aapt v1 / API 29 framework can't read them
    mkdir -p "$M/$name"
    [[ $name == values* ]] && continue
    for f in "$rd"/*; do
      [ -e "$M/$name/$(basename "$f")" ] || cp "$f" "$M/$name/"
    done
  done
}
merge_res src/main/res
resdirs=(src/main/res)
pkgs=()
for d in $T/aar/* $T/aar-test/*; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  if [ -d "$d/res" ]; then merge_res "$d/res"; resdirs+=("$d/res"); fi
  if [ -s "$d/R.txt" ] && [ -n "$pkg" ]; then pkgs+=("$pkg"); fi
done
# values: dedupe (first wins), aapt2-only syntax rewritten
python3 build/merge_values.py $M "${resdirs[@]}"
sed -i -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' -e 's#<id name="\([^"]*\)"[ ]*></id>#<item type="id" name="\1"/>#g' $M/values*/merged_values.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx 'us.calvozo.livelearn' | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M $T/aapt/AndroidManifest.xml -I "$FW" -S $M \
  -J $T/generated-sources/r --extra-packages "$extra" \
  -F $T/app-res.apk
# android:lStar (API 31) was dropped from styleable ColorStateListItem: alias its index to app:lStar's
find $T/generated-sources/r -name R.java -exec sed -i 's#^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);#&\n\1public static \2int ColorStateListItem_android_lStar = \3;#' {} +
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/app-res.apk
android_custom_package=us.calvozo.livelearn
PROPS
echo "aapt: $(echo "$extra" | tr ':' '\n' | wc -l) library R packages, apk $T/app-res.apk"
