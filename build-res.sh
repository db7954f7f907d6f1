#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the libraries that it copied into target/libs (and target/test-libs)
# onto the class paths, then makes R, for the app and for each library with resources, and the resource apk
# with Debian's aapt, and the test_config.properties that Robolectric reads.
set -e
cd target
mkdir -p classes test-classes/com/android/tools r aar test-aar
unpack() { # unpack LIB_DIR CLASSES_DIR AAR_DIR
  for lib in "$1"/*; do
    name=$(basename "$lib")
    case "$lib" in
      *.jar) unzip -qo "$lib" -d "$2" ;;
      *.aar)
        unzip -qo "$lib" -d "$3/$name"
        for jar in "$3/$name"/classes.jar "$3/$name"/libs/*.jar; do
          [ ! -f "$jar" ] || unzip -qo "$jar" -d "$2"
        done ;;
    esac
  done
}
unpack libs classes aar
unpack test-libs test-classes test-aar

res=() packages=()
for dir in aar/*; do
  if [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ]; then
    # aapt1 reads no aapt2 <id name="x"/>, and Debian's framework-res.apk (API 29) lacks androidx.core's android:lStar,
    # which only its ColorStateList inflation uses.
    sed -i -e 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' -e '/android:lStar/d' "$dir"/res/values*/*.xml
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J r -F resources.apk
javac -nowarn -d classes $(find r -name R.java)

cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/../src/main/AndroidManifest.xml
android_merged_assets=$PWD/assets
android_resource_apk=$PWD/resources.apk
android_custom_package=com.example.gpsboatspeed
EOF
