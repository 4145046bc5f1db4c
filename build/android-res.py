#!/usr/bin/env python3
"""The Android step of the Maven build (generate-sources): the AARs' classes onto the class paths,
src/main/res and the AARs' res through aapt v1 into target/resources.ap_ with the app's ids pinned to
the committed R.java, the libraries' R classes, and Robolectric's test_config.properties."""
import glob, os, re, shutil, subprocess, zipfile

APP = 'com.example.cameraclouduploader'
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
T = os.path.abspath('target')

packages, res_dirs = [], []
for scope, classes in (('main', 'classes'), ('test', 'test-classes')):
    for aar in sorted(glob.glob(f'{T}/aar/{scope}/*.aar')):
        d = aar[:-4]
        shutil.rmtree(d, ignore_errors=True)
        zipfile.ZipFile(aar).extractall(d)
        for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
            z = zipfile.ZipFile(jar)
            z.extractall(f'{T}/{classes}', [n for n in z.namelist() if not n.startswith('META-INF/')])
        if scope == 'main' and os.path.getsize(d + '/R.txt'):
            packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read())[1])
        if scope == 'main' and os.path.isdir(d + '/res'):
            res_dirs.append(d + '/res')

# aapt v1 refuses in the AARs' values: <id/>, a format on a framework attr, an attr twice in one
# styleable, framework attrs newer than API 29 (android:lStar: a local attr of the same R field name).
framework_attrs = set(re.findall(r'android:attr/(\w+)',
                                 subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK],
                                                capture_output=True, text=True, check=True).stdout))
newer = set()


def styleable(m):
    seen, out = set(), []
    for attr in re.split(r'(<attr\b[^>]*/>)', m[0]):
        name = re.match(r'<attr\b[^>]*\bname="([^"]+)"', attr)
        if name:
            if name[1] in seen:
                continue
            seen.add(name[1])
            if name[1].startswith('android:'):
                attr = '<attr name="%s"/>' % name[1]
                if name[1][8:] not in framework_attrs:
                    newer.add(name[1][8:])
                    attr = attr.replace('android:', 'android_')
        out.append(attr)
    return ''.join(out)


for values in glob.glob(f'{T}/aar/main/*/res/values*/*.xml'):
    text = re.sub(r'<id name=', '<item type="id" name=', open(values).read())
    open(values, 'w').write(re.sub(r'<declare-styleable.*?</declare-styleable>', styleable, text, flags=re.S))
if newer:
    open(res_dirs[0] + '/values/aapt1-newer-attrs.xml', 'w').write('<resources>%s</resources>' % ''.join(
        '<attr name="android_%s" format="reference|color|float"/>' % a for a in newer))

# public.xml pins the ids of the committed R.java.
r_java = open('src/main/java/%s/R.java' % APP.replace('.', '/')).read()
public = ''
for kind, body in re.findall(r'class (\w+) \{([^}]*)', r_java):
    for name, value in re.findall(r'int (\w+) = (0x\w+);', body):
        name = name.replace('_', '.') if kind == 'style' else name
        public += '<public type="%s" name="%s" id="%s"/>\n' % (kind, name, value)
        public += '<item type="id" name="%s"/>\n' % name if kind == 'id' else ''
shutil.rmtree(f'{T}/res', ignore_errors=True)
shutil.copytree('src/main/res', f'{T}/res')
open(f'{T}/res/values/public.xml', 'w').write('<resources>\n%s</resources>\n' % public)

gen = f'{T}/generated-sources/r'
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', 'src/main/AndroidManifest.xml',
                '-I', FRAMEWORK, '-S', f'{T}/res'] + [a for d in res_dirs for a in ('-S', d)] +
               ['-J', gen, '--extra-packages', ':'.join(packages), '-F', f'{T}/resources.ap_'], check=True)
os.remove('%s/%s/R.java' % (gen, APP.replace('.', '/')))  # the committed R.java is compiled instead

os.makedirs(f'{T}/test-classes/com/android/tools', exist_ok=True)
os.makedirs(f'{T}/assets', exist_ok=True)
open(f'{T}/test-classes/com/android/tools/test_config.properties', 'w').write(
    f'android_merged_manifest={os.path.abspath("src/main/AndroidManifest.xml")}\n'
    f'android_resource_apk={T}/resources.ap_\nandroid_merged_assets={T}/assets\nandroid_custom_package={APP}\n')
