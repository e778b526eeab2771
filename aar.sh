# Called by pom.xml: puts each AAR's classes on the class path, links the manifest with every AAR's
# res through Debian's aapt into R classes and a resources apk, and tells Robolectric where they are
# (the staging runner swaps in the staging apk).
set -e
t=target res= pkgs=
mkdir -p $t/aars $t/classes $t/test-classes/com/android/tools $t/gen
for a in $t/aar/*.aar; do
  d=$t/aars/$(basename $a .aar)
  unzip -qo $a -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $t/classes
  # Debian's aapt reads an id only in its older <item type="id"> form.
  [ ! -d $d/res ] || { find $d/res -path '*/values*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +; res="$res -S $d/res"; }
  pkgs=$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
link() { aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml $res --extra-packages ${pkgs#:} \
  -I /usr/share/android-framework-res/framework-res.apk "$@"; }
link -m -J $t/gen -F $t/resources.apk
# The staging build is the same app under the package name that ends in ".staging".
link -F $t/staging.apk --rename-manifest-package $(grep -o 'package="[^"]*' src/main/AndroidManifest.xml | cut -d'"' -f2).staging
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nstaging_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$t/resources.apk" "$PWD/$t/staging.apk" > $t/test-classes/com/android/tools/test_config.properties
