# Build step (pom.xml): unpacks target/aar/*.aar, makes R with aapt, points Robolectric at res.
set -e
cd target
mkdir -p classes r test-classes/com/android/tools
res=() pk=
for a in aar/*.aar; do
    d=${a%.aar}; rm -rf $d; mkdir $d; (cd $d && jar xf ../../$a)
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && (cd classes && jar xf ../$j); done
    [ -d $d/res ] && res+=(-S $d/res)
    pk+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)
done
m=$(cd .. && pwd)/src/main/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $m -S ../src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${pk#:} -J r -F res.apk
javac -nowarn -d classes $(find r -name '*.java')
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' $m $PWD/res.apk \
    > test-classes/com/android/tools/test_config.properties
