# Unpacks the AARs in target/aar; aapt makes the R classes and target/app.apk.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S $cap/res) pkgs=com.getcapacitor.android
mkdir -p classes gen
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir
  unzip -qo $aar -d $dir
  unzip -qo $dir/classes.jar -d classes
  pkgs+=:$(grep -o 'package="[^"]*"' $dir/AndroidManifest.xml | cut -d'"' -f2)
  if [ -f $dir/res/values/values.xml ]; then
    # aapt 10 lacks <id> and android:lStar
    sed -i 's/<id name=/<item type="id" name=/; s/name="android:lStar"/format="float" name="android_lStar"/' $dir/res/values/values.xml
  fi
  [ -d $dir/res ] && res+=(-S $dir/res)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  -A $cap/assets -A ../src/main/assets -J gen -F app.apk --extra-packages $pkgs
