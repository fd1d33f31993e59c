#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/aar.
#  - unpacks each AAR; its classes.jar and libs/*.jar go into target/classes
#    (target/classes is on both the javac and the surefire class path, so no further wiring)
#  - build/fix-res.py rewrites each AAR's res/ (written for aapt2) into what aapt v1 accepts
#  - aapt (v1, Debian) compiles app res + every AAR's res against framework-res.apk (API 29)
#    -> R.java for the app (+ stub R classes for every library package) and target/resources.ap_
#  - writes com/android/tools/test_config.properties for Robolectric's binary resources mode
set -euo pipefail
BASE=${1:?basedir}; T=${2:?target dir}
APP_PKG=com.oblalix.djnamemixer
FRAMEWORK=${ANDROID_JAR_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=$BASE/src/main/AndroidManifest.xml
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

U=$T/aar-unpacked; GEN=$T/generated-sources/r; CLS=$T/classes; IN=$T/aar-in
# copy-dependencies never deletes stale files: take target/aar away so each build starts from exactly the current set
rm -rf "$U" "$GEN" "$IN"; mv "$T/aar" "$IN"; mkdir -p "$U" "$GEN" "$CLS"
res_args=(); pkgs=()
for aar in "$IN"/*.aar; do
  name=$(basename "$aar" .aar); d=$U/$name
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$CLS"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    python3 "$BASE/build/fix-res.py" "$d/res"
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
rm -f "$CLS/module-info.class" "$CLS/META-INF/MANIFEST.MF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$APP_PKG" | paste -sd: -)
assets=(); [ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -J "$GEN" -F "$T/resources.ap_"

# Library R classes: instead of aapt --extra-packages (a full copy of R per package: ~100 MB of R.java with
# material), emit tiny stubs whose nested classes extend the app's. The JVM resolves a static field through
# superclasses, so library bytecode reading androidx.core.R$styleable.X finds the app R$styleable.X.
APP_R=$GEN/${APP_PKG//.//}/R.java
sed -i -E 's/public static final class ([A-Za-z_]+) \{/public static class \1 {/' "$APP_R"
inner=$(grep -oE 'public static class [A-Za-z_]+ \{' "$APP_R" | awk '{print $4}')
for pkg in ${extra//:/ }; do
  dir=$GEN/${pkg//.//}; mkdir -p "$dir"
  { echo "package $pkg;"; echo "public final class R {"
    for c in $inner; do echo "  public static final class $c extends $APP_PKG.R.$c {}"; done
    echo "}"; } > "$dir/R.java"
done

# core >= 1.7 reads R.styleable.ColorStateListItem_android_lStar: alias it to the app-namespace lStar index
for r in $(grep -rl 'int ColorStateListItem_lStar' "$GEN" || true); do
  grep -q 'ColorStateListItem_android_lStar' "$r" || sed -i -E \
    's/^(\s*)public static (final )?int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' "$r"
done
mkdir -p "$CLS/com/android/tools"
# Robolectric 4.18.1 (DefaultManifestFactory) reads exactly these three keys; only android_resource_apk is
# indispensable (without it: Resources$NotFoundException). android_merged_assets is not read by 4.18.1;
# assets, if any, go into the .ap_ via aapt -A.
cat > "$CLS/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$MANIFEST
android_resource_apk=$T/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aar-prep: $(ls "$IN"/*.aar | wc -l) AARs, R for $APP_PKG:$extra"
