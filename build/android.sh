#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that
# maven-dependency-plugin copied to target/aars, puts their classes into target/classes,
# compiles src/main/res with the AARs' res through Debian's aapt into R (target/generated-sources/r)
# and target/resources.ap_, and writes Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
t=$PWD/target
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$t"/aars/*.aar; do
	n=$(basename "$a" .aar); d="$t/aar/$n"
	if [ ! -d "$d" ]; then
		mkdir -p "$d"; (cd "$d" && unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml 2>/dev/null || true)
		[ -f "$d/classes.jar" ] && (cd "$t/classes" && unzip -qo "$d/classes.jar")
	fi
	if [ -d "$d/res" ]; then
		res+=(-S "$d/res")
		pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
	fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
	--extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
	-J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.quavoza.refwatch
EOT
