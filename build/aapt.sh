#!/bin/bash
# Makes com.ralronia.aegis.R, the R classes of the libraries (whose code reads its own resources at
# run time) and the resource APK that Robolectric reads, with Debian's aapt.
# Usage: aapt.sh <src/main> <dir of unpacked AARs> <target dir> <framework-res.apk>
set -e
main=$1; aars=$2; target=$3; framework=$4
res=$target/aar-res; rm -rf "$res" "$target/generated-sources/r"; mkdir -p "$res" "$target/generated-sources/r"
args=(-S "$main/res"); pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] || continue
  n=$(basename "$d"); cp -r "$d/res" "$res/$n"
  # its framework-res is Android 10's: what is only for API 30 and later is left out
  find "$res/$n" -maxdepth 1 -type d -name '*-v3[0-9]' -exec rm -rf {} +
  # aapt 10 can't read some newer syntax of current AARs; rewrite it in the copy: <macro>
  # (material: each use takes the macro's value), an id used before its @+id, <id> in values
  # (lifecycle, savedstate, activity), a fraction dimen (material), an attribute given twice in
  # one element (constraintlayout)
  grep -rh '<macro ' "$res/$n" | sed -n 's|.*<macro name="\([^"]*\)">\([^<]*\)</macro>.*|s#@macro/\1\\(["<]\\)#\2\\1#g|p' > "$res/macros.sed" || true
  find "$res/$n" -name '*.xml' -exec sed -i -f "$res/macros.sed" -e '/<macro /d' -e 's#"@id/#"@+id/#g' \
    -e 's#<dimen name="\([^"]*\)">\([0-9.]*%\)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#' \
    -e '/<attr format="dimension" name="android:translation[XYZ]"\/>/d' -e '/<attr name="android:lStar"\/>/d' \
    -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
  args+=(-S "$res/$n")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$main/AndroidManifest.xml" "${args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra"
# android:lStar (API 31), left out above as its framework-res lacks it, goes back into core's
# ColorStateListItem with the id Android gives it (the attrs stay sorted by id), as core reads it
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e '
  s/(ColorStateListItem = \{\s*0x010101a5, 0x0101031f), /$1, 0x01010647, /;
  s/(ColorStateListItem_alpha = )2;/${1}3;/; s/(ColorStateListItem_lStar = )3;/${1}4;/;
  s/( *)(public static final int ColorStateListItem_android_alpha = 1;)/$1$2\n$1public static final int ColorStateListItem_android_lStar = 2;/' {} +
# Robolectric's binary resource mode reads this file from the test classpath
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_custom_package=com.ralronia.aegis
PROPS
