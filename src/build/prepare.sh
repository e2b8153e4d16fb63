#!/bin/sh
# Android build steps that Maven has no plugin for, run by pom.xml in generate-sources:
#  - puts the classes of each AAR (copied to target/aars) on the class path: the app's AARs into target/classes,
#    the test ones (androidx.*) into target/test-classes;
#  - compiles src/main/res with every AAR's res/ by Debian's aapt into R classes (the app's and each library
#    package's) and target/resources.ap_, which Robolectric reads through com/android/tools/test_config.properties;
#  - builds the native library libJ2Kalman.so from src/main/c into target/native.
# Arguments: java.home, framework-res.apk.
set -e
JAVA_HOME_DIR=$1
FRAMEWORK=$2
T=target
rm -rf $T/aar
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/native
RES=""
PACKAGES=""
for aar in $T/aars/*.aar; do
	name=$(basename "$aar" .aar)
	dir=$T/aar/$name
	unzip -q -o "$aar" -d "$dir"
	case "$name" in
		androidx.*) dest=$T/test-classes ;;
		*) dest=$T/classes ;;
	esac
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
	done
	if [ "$dest" = $T/classes ] && [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
		RES="$RES -S $dir/res"
		package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
		PACKAGES="$PACKAGES${PACKAGES:+:}$package"
	fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES \
	--extra-packages "$PACKAGES" -A src/main/assets -I "$FRAMEWORK" -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(pwd)/$T/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=com.alravio.efis_sense
EOF
if [ -f src/main/c/J2Kalman.c ]; then
	gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
		src/main/c/J2Kalman.c -o $T/native/libJ2Kalman.so -lm
fi
