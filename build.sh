# Run by pom.xml: AndroidX libraries into target/classes, resources into target/res.apk.
set -e
mkdir -p target; cd target
[ -d libs ] || { printf '%s\n' androidx.activity:activity{,-compose}:1.10.1:aar androidx.annotation:annotation-jvm:1.8.1:jar \
 androidx.arch.core:core-{common:2.2.0:jar,runtime:2.2.0:aar} androidx.collection:collection-jvm:1.4.4:jar \
 androidx.compose.animation:animation{,-core}-android:1.7.6:aar androidx.compose.foundation:foundation{,-layout}-android:1.7.6:aar \
 androidx.compose.material:material-{icons-core,icons-extended,ripple}-android:1.7.6:aar androidx.compose.material3:material3-android:1.3.1:aar \
 androidx.compose.runtime:runtime{,-saveable}-android:1.7.6:aar androidx.compose.ui:ui{,-geometry,-graphics,-test,-test-junit4,-text,-unit,-util}-android:1.7.6:aar \
 androidx.core:core{,-ktx}:1.13.1:aar androidx.core:core-viewtree:1.0.0:aar androidx.customview:customview-poolingcontainer:1.0.0:aar androidx.emoji2:emoji2:1.3.0:aar \
 androidx.lifecycle:lifecycle-common-jvm:2.8.7:jar androidx.lifecycle:lifecycle-{runtime,runtime-compose,viewmodel}-android:2.8.7:aar \
 androidx.lifecycle:lifecycle-viewmodel-savedstate:2.8.7:aar androidx.savedstate:savedstate:1.2.1:aar androidx.tracing:tracing:1.1.0:aar \
 androidx.test:core:1.7.0:aar androidx.test:monitor:1.8.0:aar androidx.test.espresso:espresso-{core,idling-resource}:3.7.0:aar \
 androidx.test.ext:junit:1.3.0:aar org.hamcrest:hamcrest-library:1.3:jar |
 sed 's#\(.*\):\(.*\):\(.*\):\(.*\)#<artifactItem><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>\4</type></artifactItem>#' |
 { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>d</artifactId><version>1</version><build><plugins><plugin><artifactId>maven-dependency-plugin</artifactId><version>3.8.1</version><configuration><outputDirectory>libs</outputDirectory><artifactItems>'; cat; echo '</artifactItems></configuration></plugin></plugins></build></project>'; } > d.xml
 mvn -q -f d.xml dependency:copy -Dmaven.repo.local="$1"; }
rm -rf aar gen; mkdir -p classes gen aar test-classes/com/android/tools
for f in libs/*.aar; do d=aar/$(basename $f .aar); unzip -qo $f -d $d; unzip -qo $d/classes.jar -d classes; done
for f in libs/*.jar; do unzip -qo $f -d classes; done
rm -f classes/module-info.class
sed -i -e 's/<id /<item type="id" /' -e '/android:lStar/d' aar/*/res/values*/*.xml
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $(ls -d aar/*/res | sed 's/^/-S /') \
 -I /usr/share/android-framework-res/framework-res.apk -F res.apk -m -J gen \
 --extra-packages $(sed -n 's/.*package="\([^"]*\)".*/\1/p' aar/*/AndroidManifest.xml | sort -u | paste -sd:)
rm gen/com/syrinor/aichat/R.java
javac -nowarn -d classes $(find gen -name R.java)
javac -nowarn -d test-classes ../stubs/*.java
echo android_resource_apk=$PWD/res.apk > test-classes/com/android/tools/test_config.properties
