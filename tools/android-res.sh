#!/usr/bin/env bash
# Build step run by Maven in generate-sources (see pom.xml). Arguments: the build directory[, a second source list].
#  1. links the files and folders listed in tools/sources.txt (src/main/java and stubs/) into <build>/sources,
#     the build's source root;
#  2. unpacks the AARs that copy-dependencies put in <build>/aar and <build>/aar-test: their classes go to
#     <build>/classes and <build>/test-classes, their resources to aapt2;
#  3. links the app's resources with the AARs' against Debian's framework-res.apk (aapt2): the resource package
#     <build>/resources.ap_, the app's R and an R for each library package that has symbols;
#  4. writes Robolectric's test_config.properties.
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
out=$1
fw=/usr/share/android-framework-res/framework-res.apk
aapt2=$(command -v aapt2 || echo /usr/lib/android-sdk/build-tools/debian/aapt2)

if [ ! -x "$aapt2" ] || [ ! -f "$fw" ] || ! command -v unzip >/dev/null; then
  [ "$(id -u)" = 0 ] || { echo "install aapt, android-framework-res and unzip (Debian packages)" >&2; exit 1; }
  apt-get install -y aapt android-framework-res unzip || { apt-get update && apt-get install -y aapt android-framework-res unzip; }
  aapt2=$(command -v aapt2)
fi

# 1. sources (a second list, -DextraSources=FILE, adds files for a trial build)
rm -rf "$out/sources"; mkdir -p "$out/sources"
cat "$top/tools/sources.txt" ${2:+"$2"} | { grep -v '^\s*\(#\|$\)' || true; } | sort -u | while read -r p; do
  [ -e "$top/$p" ] || { echo "tools/sources.txt: no such path: $p" >&2; exit 1; }
  mkdir -p "$out/sources/$(dirname "$p")"
  ln -s "$top/$p" "$out/sources/$p"
done

# 2. AARs
mkdir -p "$out/aar/x" "$out/aar/flat" "$out/classes" "$out/test-classes"
unpack() { # aar, class dir
  local name; name=$(basename "$1" .aar)
  local dir="$out/aar/x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"; unzip -qo "$1" -d "$dir"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
  true
}
libs=()
for a in "$out"/aar/*.aar; do unpack "$a" "$out/classes"; libs+=("$(basename "$a" .aar)"); done
for a in "$out"/aar-test/*.aar; do [ -f "$a" ] && unpack "$a" "$out/test-classes"; done

# 3. resources: the libraries first (lowest priority), qmui/material/appcompat late, the app last
order() { case $1 in appcompat-1*) echo 1;; material-*) echo 2;; qmui-*) echo 3;; *) echo 0;; esac; }
sorted=$(for l in "${libs[@]}"; do echo "$(order "$l") $l"; done | sort | cut -d' ' -f2)
link=(); assets=()
for l in $sorted; do
  d="$out/aar/x/$l"
  if [ -d "$d/res" ]; then
    [ -f "$out/aar/flat/$l.zip" ] || "$aapt2" compile --dir "$d/res" -o "$out/aar/flat/$l.zip"
    link+=(-R "$out/aar/flat/$l.zip")
  fi
  [ -d "$d/assets" ] && assets+=(-A "$d/assets")
done
"$aapt2" compile --dir "$top/src/main/res" -o "$out/app-res.flat.zip"
[ -d "$top/src/main/assets" ] && assets=(-A "$top/src/main/assets" "${assets[@]}")
rm -rf "$out/generated-sources/r"; mkdir -p "$out/generated-sources/r"
"$aapt2" link -o "$out/resources.ap_" -I "$fw" --manifest "$top/src/main/AndroidManifest.xml" \
  "${link[@]}" -R "$out/app-res.flat.zip" --auto-add-overlay "${assets[@]}" \
  --java "$out/generated-sources/r" --output-text-symbols "$out/R.txt"

# an R class for each library package, with the symbols of its R.txt and the ids of the app's R.txt
for l in $sorted; do
  d="$out/aar/x/$l"
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && [ "$pkg" != com.briralia.sclandroidclient ] || continue
  mkdir -p "$out/generated-sources/r/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { split($0, f, " "); want[f[2] " " f[3]] = 1; next }
    { split($0, f, " "); if (!((f[2] " " f[3]) in want)) next
      t = f[2]; line = $0
      if (f[1] == "int[]") { sub(/^[^{]*/, "", line); decl = "public static final int[] " f[3] " = " line ";" }
      else decl = "public static final int " f[3] " = " f[4] ";"
      body[t] = body[t] "    " decl "\n"; types[t] = 1 }
    END { print "package " pkg ";\npublic final class R {"
          for (t in types) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }' "$d/R.txt" "$out/R.txt" > "$out/generated-sources/r/${pkg//.//}/R.java"
done

# 4. Robolectric
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.briralia.sclandroidclient
EOF
