#!/usr/bin/env python3
"""Copies the resources of the AARs the app's code runs with into one folder per library that Debian's
aapt (10, API 29) can read: aapt2's <macro> values are put in place of their @macro/ references, its <id name=".."/> is
written as <item type="id">, a dimen in percent as a fraction item, an attribute named twice in one declare-styleable is kept once, and the lines
with android:lStar (an API 31 attribute) are dropped, as are the folders for API 30 and later but layouts. Prints the -S arguments for aapt and writes the
packages of all the AARs (each library reads its own package's R class) to <out dir>/packages.txt.
Usage: library-res.py <aar dir> <out dir> <artifactId>... (or "all": every AAR with resources)
   or: library-res.py r <R source dir> <app package> <library package>...
   or: library-res.py manifest <app manifest> <aar dir> <merged manifest>
The second form gives each library package an R class whose nested classes extend the app's R classes
(made non-final), so library code reads the same merged ids without a full copy of R per package.
The third form does the manifest merge of an Android build for Robolectric: the components, meta-data and
permissions that the libraries declare are added to the app's manifest (the app's own entries win;
meta-data of one component named by several libraries is joined)."""
import glob, os, re, shutil, sys

def dedupe_attrs(styleable):
    seen, lines = set(), []
    for line in styleable.group(0).split("\n"):
        name = re.search(r'<attr [^>]*name="([^"]+)"', line)
        if name and name.group(1) in seen:
            continue
        if name:
            seen.add(name.group(1))
        lines.append(line)
    return "\n".join(lines)


def library_r_classes(gen_dir, app_package, packages):
    app_r = os.path.join(gen_dir, *app_package.split("."), "R.java")
    text = open(app_r, encoding="utf-8").read().replace("public static final class", "public static class")
    # android:lStar was dropped from the resources; its styleable index reads the library's own lStar
    for styleable, index in re.findall(r"public static final int (\w+)_lStar\s*=\s*(\d+);", text):
        if f"{styleable}_android_lStar" not in text:
            text = text.replace(f"int {styleable}_lStar", f"int {styleable}_android_lStar={index};\n        public static final int {styleable}_lStar", 1)
    open(app_r, "w", encoding="utf-8").write(text)
    kinds = re.findall(r"public static class (\w+)", text)
    for package in packages:
        folder = os.path.join(gen_dir, *package.split("."))
        os.makedirs(folder, exist_ok=True)
        body = "".join(f"    public static final class {k} extends {app_package}.R.{k} {{}}\n" for k in kinds)
        open(os.path.join(folder, "R.java"), "w", encoding="utf-8").write(
            f"package {package};\n\npublic final class R {{\n{body}}}\n")


def merge_manifests(app_manifest, aar_dir, merged):
    import xml.etree.ElementTree as ET
    ns = "http://schemas.android.com/apk/res/android"
    name_of = lambda e: e.get("{%s}name" % ns)
    ET.register_namespace("android", ns)
    ET.register_namespace("tools", "http://schemas.android.com/tools")
    tree = ET.parse(app_manifest)
    root = tree.getroot()
    package = root.get("package")
    app = root.find("application")
    known = {(e.tag, name_of(e)): e for e in list(root) + list(app)}
    for lib in sorted(glob.glob(os.path.join(aar_dir, "*", "AndroidManifest.xml"))):
        text = open(lib, encoding="utf-8").read().replace("${applicationId}", package)
        lib_root = ET.fromstring(text)
        lib_app = lib_root.find("application")
        for parent, children in ((root, [e for e in lib_root if e.tag in ("uses-permission", "permission")]),
                                 (app, list(lib_app) if lib_app is not None else [])):
            for e in children:
                key = (e.tag, name_of(e))
                if key in known:
                    have = {(c.tag, name_of(c)) for c in known[key]}
                    known[key].extend(c for c in e if c.tag == "meta-data" and (c.tag, name_of(c)) not in have)
                else:
                    known[key] = e
                    parent.append(e)
    tree.write(merged, encoding="utf-8", xml_declaration=True)


if sys.argv[1] == "manifest":
    merge_manifests(sys.argv[2], sys.argv[3], sys.argv[4])
    sys.exit(0)
if sys.argv[1] == "r":
    library_r_classes(sys.argv[2], sys.argv[3], [p for p in sys.argv[4:] if p != sys.argv[3]])
    sys.exit(0)
aar_dir, out_dir, libs = sys.argv[1], sys.argv[2], sys.argv[3:]
if libs == ["all"]:
    libs = sorted(os.path.basename(os.path.dirname(d)) for d in glob.glob(os.path.join(aar_dir, "*", "res")))
shutil.rmtree(out_dir, ignore_errors=True)
macros = {}
for lib in libs:
    src = os.path.join(aar_dir, lib, "res")
    if os.path.isdir(src):
        shutil.copytree(src, os.path.join(out_dir, lib),
                        ignore=lambda d, names: [n for n in names if re.search(r"-v(3\d|[4-9]\d)$", n) and not n.startswith("layout")])
        for values in glob.glob(os.path.join(out_dir, lib, "values*", "*.xml")):
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(values, encoding="utf-8").read()))
for f in glob.glob(os.path.join(out_dir, "**", "*.xml"), recursive=True):
    text = open(f, encoding="utf-8").read()
    if os.sep + "layout" in f and '"@id/' in text:
        text = text.replace('"@id/', '"@+id/')  # aapt 10 takes no forward reference to an id not yet made
    if "%</dimen>" in text or "<macro" in text or "@macro/" in text or "android:lStar" in text or "<id " in text or "<declare-styleable" in text:
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', "", text)
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item name="\1" type="id"/>', text)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="android:', '<attr name="android:', text)
        text = re.sub(r"<declare-styleable.*?</declare-styleable>", dedupe_attrs, text, flags=re.S)
        text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
        text = "\n".join(l for l in text.split("\n") if "android:lStar" not in l)
    open(f, "w", encoding="utf-8").write(text)
packages = sorted({re.search(r'package="([^"]+)"', open(m).read()).group(1)
                   for m in glob.glob(os.path.join(aar_dir, "*", "AndroidManifest.xml"))})
print(" ".join("-S " + os.path.join(out_dir, lib) for lib in libs if os.path.isdir(os.path.join(out_dir, lib))))
open(os.path.join(out_dir, "packages.txt"), "w").write(" ".join(packages))
