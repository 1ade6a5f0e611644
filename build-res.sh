# Unpacks the support-library and barcode-scanner AARs onto the class path and runs Debian's aapt
# over the app's resources and theirs: R.java into generated-sources/r, the resource apk that
# Robolectric loads into resources.ap_. Run by Maven (exec-maven-plugin) from target/.
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes generated-sources/r
RES=""
PKGS=""
for aar in aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")")
  name=$(basename "$aar" .aar)
  dir="aar-x/$name"
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  out=classes
  [ "$scope" = test ] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$out" -x 'META-INF/*'
  done
  if [ "$scope" != test ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES="$RES -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    PKGS="$PKGS${PKGS:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$PKGS" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $RES \
  $( [ -d ../src/main/assets ] && echo "-A ../src/main/assets" ) \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F resources.ap_
