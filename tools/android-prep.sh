#!/usr/bin/env bash
# Android part of the Maven build, run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin (initialize) wrote the AAR lists
# target/android/main-aars.txt and target/android/test-aars.txt.
#   1. unpack every AAR under target/android/aars/ (kept between builds)
#   2. aapt (Debian's v1) over src/main/res + each AAR's res (overlays; the app
#      first, then the AARs in Maven's resolution order):
#        - R.java for the app package and for each AAR package (same ids)
#        - target/android/resources.ap_ (resources.arsc, binary manifest, res/, assets/)
#   3. classes.jar + libs/*.jar of every main AAR and the compiled R classes
#      -> target/classes; of every test-only AAR -> target/test-classes
# Environment (set in pom.xml): BASEDIR BUILD_DIR CLASSES_DIR TEST_CLASSES_DIR LOCAL_REPO JAVA_BIN
# Optional: AAPT (default aapt), FRAMEWORK_RES (default Debian's framework-res.apk, API 29)
set -euo pipefail

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${LOCAL_REPO:?}"
JAVAC="${JAVA_BIN:+$JAVA_BIN/}javac"
AAPT="${AAPT:-aapt}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
MANIFEST="$BASEDIR/src/main/AndroidManifest.xml"
RES="$BASEDIR/src/main/res"
ASSETS="$BASEDIR/src/main/assets"
OUT="$BUILD_DIR/android"
AARS="$OUT/aars"
GEN="$OUT/r-src"
STAGE="$OUT/aar-classes"
R_CLASSES="$OUT/r-classes"

command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "android-prep: $FRAMEWORK_RES missing (apt-get install android-framework-res)" >&2; exit 1; }

# colon-separated lists written by dependency:build-classpath -> one path a line
read_list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }
mapfile -t MAIN < <(read_list "$OUT/main-aars.txt")
mapfile -t ALL < <(read_list "$OUT/test-aars.txt")
declare -A IS_MAIN=()
for a in "${MAIN[@]}"; do IS_MAIN["$a"]=1; done
TEST_ONLY=()
for a in "${ALL[@]}"; do [ -n "${IS_MAIN[$a]:-}" ] || TEST_ONLY+=("$a"); done

manifest_package() { sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

unpack() {  # $1 = .aar in the local repository; prints its unpack dir
  local rel="${1#"$LOCAL_REPO"/}" d
  d="$AARS/${rel%.aar}"
  if [ ! -f "$d/.done" ] || [ "$1" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qqo "$1" -d "$d"
    # aapt v1 knows <item type="id">, not the newer bare <id> tag
    if [ -d "$d/res" ]; then find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +; fi
    touch "$d/.done"
  fi
  echo "$d"
}

copy_classes() {  # $1 = unpack dir, $2 = class output dir
  local j
  for j in "$1/classes.jar" "$1"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
  done
}

tidy_classes() {  # jar-only files that mean nothing (or harm) in a class directory
  rm -f "$1"/META-INF/MANIFEST.MF "$1"/META-INF/*.SF "$1"/META-INF/*.RSA "$1"/META-INF/*.DSA "$1"/module-info.class
  rm -rf "$1"/META-INF/versions
}

# --- 1. unpack; collect res/assets dirs and R packages ------------------------------
RES_ARGS=()
ASSET_ARGS=()
if [ -d "$ASSETS" ]; then ASSET_ARGS+=(-A "$ASSETS"); fi
PKGS=()
DIRS=()
for a in "${MAIN[@]}"; do
  d="$(unpack "$a")"
  DIRS+=("$d")
  has_res=""
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then has_res=1; RES_ARGS+=(-S "$d/res"); fi
  if [ -d "$d/assets" ] && [ -n "$(ls -A "$d/assets")" ]; then ASSET_ARGS+=(-A "$d/assets"); fi
  # an R class for the AAR's package when it has res or a non-empty R.txt (its code may use R)
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    p="$(manifest_package "$d/AndroidManifest.xml")"
    if [ -n "$p" ]; then PKGS+=("$p"); fi
  fi
done

# --- 2. aapt -------------------------------------------------------------------------
APP_PKG="$(manifest_package "$MANIFEST")"
EXTRA="$( (if [ ${#PKGS[@]} -gt 0 ]; then printf '%s\n' "${PKGS[@]}"; fi) | grep -vxF "$APP_PKG" | awk '!seen[$0]++' | paste -sd: - || true)"
APP_RES=(); if [ -d "$RES" ]; then APP_RES=(-S "$RES"); fi
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${APP_RES[@]}" "${RES_ARGS[@]}" "${ASSET_ARGS[@]}" \
  -I "$FRAMEWORK_RES" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -J "$GEN" -F "$OUT/resources.ap_"

# --- 3. classes ----------------------------------------------------------------------
# AAR classes are staged once per AAR list, then copied (fast) into target/classes
LIST_NOW="$(printf '%s\n' "${MAIN[@]}")"
if [ ! -d "$STAGE" ] || [ ! -f "$OUT/aar-classes.list" ] || [ "$(cat "$OUT/aar-classes.list")" != "$LIST_NOW" ]; then
  rm -rf "$STAGE"; mkdir -p "$STAGE"
  for d in "${DIRS[@]}"; do copy_classes "$d" "$STAGE"; done
  tidy_classes "$STAGE"
  printf '%s' "$LIST_NOW" > "$OUT/aar-classes.list"
fi
rm -rf "$R_CLASSES"; mkdir -p "$R_CLASSES" "$CLASSES_DIR" "$TEST_CLASSES_DIR"
mapfile -t RSRC < <(find "$GEN" -name '*.java')
"$JAVAC" -nowarn -encoding UTF-8 -d "$R_CLASSES" "${RSRC[@]}"
# R classes last: they win over any R class an old AAR still ships
cp -a "$STAGE/." "$CLASSES_DIR/"
cp -a "$R_CLASSES/." "$CLASSES_DIR/"
if [ ${#TEST_ONLY[@]} -gt 0 ]; then
  for a in "${TEST_ONLY[@]}"; do copy_classes "$(unpack "$a")" "$TEST_CLASSES_DIR"; done
  tidy_classes "$TEST_CLASSES_DIR"
fi

echo "android-prep: ${#MAIN[@]} AARs (+${#TEST_ONLY[@]} test-only); R for $APP_PKG + $( (printf '%s' "$EXTRA" | tr ':' '\n' | grep -c .) || true) AAR packages; $OUT/resources.ap_"
