#!/usr/bin/env bash
# Android resources for a plain Maven build: unpacks the AARs, links the app's and the AARs' res
# with Debian's aapt (v1) and writes the R classes, as the Android Gradle plugin would.
# Usage: android-res.sh TARGET_DIR BASEDIR AAPT FRAMEWORK_RES_APK
set -euo pipefail
target=$1 base=$2 aapt=$3 framework=$4
aars=$target/aar
gen=$target/generated-sources/r
mkdir -p "$aars" "$gen" "$target/classes"

# Rewrites aapt2-only syntax into what aapt v1 reads (same meaning).
fix_res() {
  local res=$1
  find "$res" -path '*/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's|<id name="([^"]*)"[[:space:]]*/>|<item type="id" name="\1"/>|g' \
    -e 's|<attr format="[^"]*" name="(android:[^"]*)"|<attr name="\1"|g' \
    -e 's|<attr name="(android:[^"]*)" format="[^"]*"|<attr name="\1"|g'
  find "$res" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i -e 's|"@id/|"@+id/|g'
}

# 1-2. Unpack each AAR once; its classes go on the class path through target/classes.
res_args=()
libs=()
IFS=: read -r -a list < "$aars/main.txt" || true
for aar in "${list[@]}"; do
  [ -n "$aar" ] || continue
  name=$(basename "$aar" .aar)
  dir=$aars/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -d "$dir/res" ] && fix_res "$dir/res"
    touch "$dir/.done"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
  done
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  [ -s "$dir/R.txt" ] && libs+=("$dir")
done

# Test-only AARs (androidx.test and the like): classes only, into target/test-classes.
mkdir -p "$target/test-classes"
IFS=: read -r -a all < "$aars/all.txt" || true
for aar in "${all[@]}"; do
  [ -n "$aar" ] && ! grep -qF "$aar" "$aars/main.txt" || continue
  dir=$aars/test-$(basename "$aar" .aar)
  [ -f "$dir/.done" ] || { rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir" && touch "$dir/.done"; }
  unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/MANIFEST.MF' 2>/dev/null || true
done

# 3. One aapt link, skipped when nothing changed. The app's res go first (the first -S wins);
#    res/navigation is linked as res/xml, since aapt v1 has no navigation type.
stamp=$aars/.linked
app=$base/src/main
if [ -f "$stamp" ] && [ -z "$(find "$app/res" "$app/AndroidManifest.xml" "$aars/main.txt" -newer "$stamp" 2>/dev/null | head -1)" ] \
   && [ -z "$(find "$app/assets" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
copy=$aars/app-res
rm -rf "$copy" && mkdir -p "$copy"
[ -d "$app/res" ] && cp -r "$app/res/." "$copy/"
navs=()
for d in "$copy"/navigation*; do
  [ -d "$d" ] || continue
  x=$copy/xml${d#"$copy"/navigation}
  mkdir -p "$x" && cp "$d"/*.xml "$x/" && rm -rf "$d"
  for f in "$x"/*.xml; do navs+=("$(basename "$f" .xml)"); done
done
find "$copy" -name '*.xml' -print0 | xargs -0 -r sed -i -e 's|@navigation/|@xml/|g'
fix_res "$copy"
assets=()
[ -d "$app/assets" ] && assets=(-A "$app/assets")
rm -rf "$gen" && mkdir -p "$gen"
"$aapt" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$app/AndroidManifest.xml" -I "$framework" -S "$copy" "${res_args[@]}" "${assets[@]}" \
  --extra-packages com.prirero.esa:com.prirero.player \
  -J "$gen" --output-text-symbols "$aars" -F "$target/resources.ap_"

# R.navigation.X = R.xml.X in each app R class, so that AGP-style sources compile unchanged.
if [ ${#navs[@]} -gt 0 ]; then
  for r in $(find "$gen" -name R.java); do
    body="    public static final class navigation {"
    for n in "${navs[@]}"; do body+=" public static final int $n = xml.$n;"; done
    body+=" }"
    sed -i '$ d' "$r" && printf '%s\n}\n' "$body" >> "$r"
  done
fi

# 4. Library R classes: each AAR package gets the symbols of its own R.txt, with the values of
#    the merged R.txt. Symbols that the merged set lacks are skipped.
merged=$aars/R.txt
for dir in "${libs[@]}"; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.prirero.android ] || continue
  out=$gen/${pkg//.//}/R.java
  [ -f "$out" ] && continue
  mkdir -p "$(dirname "$out")"
  awk -v pkg="$pkg" '
    FNR == NR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      type = $2; line = "public static final " $1 " " $3 " = "
      val = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", val)
      body[type] = body[type] "    " line val ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$dir/R.txt" "$merged" > "$out"
done
touch "$stamp"
