#!/usr/bin/env python3
"""Build step (generate-sources): unpacks the AARs Maven copied to target/aars, puts their classes on the class path,
compiles the app's and the libraries' resources with Debian's aapt into R classes and the resource apk Robolectric
loads, and makes the settings that point the app at the backend stand-in (hosts file, TLS key and trust stores)."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else ".")
target = os.path.join(base, "target")
classes = os.path.join(target, "classes")
unpacked = os.path.join(target, "aar")
framework = "/usr/share/android-framework-res/framework-res.apk"
hosts = ["api.pos-vendor.example", "int.menu-vendor.example", "epos.partner-host.example",
         "api-old.pos-vendor.example", "app.pos-vendor.example", "ares.gov.cz"]


def unpack(aar, classes=classes):
    name = os.path.basename(aar)[:-4]
    folder = os.path.join(unpacked, name)
    if not os.path.isdir(folder):
        with zipfile.ZipFile(aar) as z:
            z.extractall(folder)
    fix_values(folder)
    for jar in [os.path.join(folder, "classes.jar")] + glob.glob(os.path.join(folder, "libs", "*.jar")):
        if os.path.isfile(jar):
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    out = os.path.join(classes, entry)
                    if entry.endswith("/") or entry.startswith("META-INF/") or os.path.exists(out):
                        continue  # never overwrite: the app's own classes win
                    os.makedirs(os.path.dirname(out), exist_ok=True)
                    with open(out, "wb") as f:
                        f.write(z.read(entry))
    return folder


def fix_values(folder):
    """Rewrites what aapt v1 can't read in a library's values."""
    for xml in glob.glob(os.path.join(folder, "res", "values*", "*.xml")):
        with open(xml, encoding="utf-8") as f:
            text = f.read()
        fixed = re.sub(r'<id\s+name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        fixed = re.sub(r'<id\s+name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', fixed)
        fixed = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:[^"]+")', r"<attr \1", fixed)
        fixed = re.sub(r'(<attr\s+name="android:[^"]+")\s+format="[^"]*"', r"\1", fixed)
        if fixed != text:
            with open(xml, "w", encoding="utf-8") as f:
                f.write(fixed)


def package_of(folder):
    manifest = os.path.join(folder, "AndroidManifest.xml")
    if not os.path.isfile(manifest):
        return None
    m = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read())
    return m.group(1) if m else None


def main():
    os.makedirs(classes, exist_ok=True)
    res_dirs, packages = [], []
    for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
        folder = unpack(aar)
        res = os.path.join(folder, "res")
        if os.path.isdir(res) and os.listdir(res):
            res_dirs.append(res)
        rtxt = os.path.join(folder, "R.txt")
        pkg = package_of(folder)
        if pkg and pkg != "androidx.recyclerview" and os.path.isfile(rtxt) and os.path.getsize(rtxt) > 0:
            packages.append(pkg)
    for aar in glob.glob(os.path.join(target, "test-aars", "*.aar")):
        unpack(aar, os.path.join(target, "test-classes"))  # Robolectric's own AARs (androidx.test)
    rdir = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(rdir, ignore_errors=True)
    os.makedirs(rdir)
    assets = os.path.join(target, "assets")  # the app's assets, then the libraries' (e.g. threetenabp's TZDB.dat)
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(base, "src", "main", "assets"), assets)
    for res in res_dirs + [os.path.join(f, "res") for f in glob.glob(os.path.join(unpacked, "*"))]:
        library_assets = os.path.join(os.path.dirname(res), "assets")
        if os.path.isdir(library_assets):
            shutil.copytree(library_assets, assets, dirs_exist_ok=True)
    apk = os.path.join(target, "resources.ap_")
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(base, "src", "main", "AndroidManifest.xml"), "-I", framework,
           "-S", os.path.join(base, "src", "main", "res")]
    for res in res_dirs:
        cmd += ["-S", res]
    cmd += ["-A", assets, "-J", rdir, "-F", apk]
    if packages:
        cmd += ["--extra-packages", ":".join(sorted(set(packages)))]
    if subprocess.run(cmd).returncode != 0:
        sys.exit("aapt failed")

    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_merged_manifest=%s\n" % os.path.join(base, "src", "main", "AndroidManifest.xml"))
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_assets=%s\n" % assets)
        f.write("android_custom_package=com.braredex.client\n")
    stub_settings()


def stub_settings():
    """The setting that points the app's hosts at this machine, and the stand-in backend's certificate."""
    tls = os.path.join(target, "stub-tls")
    os.makedirs(tls, exist_ok=True)
    with open(os.path.join(tls, "hosts"), "w") as f:
        f.write("127.0.0.1 %s\n::1 localhost\n127.0.0.1 localhost\n" % " ".join(hosts))
    server, trust, csr, cert = (os.path.join(tls, n) for n in ("server.p12", "trust.p12", "stub.csr", "stub.crt"))
    if os.path.isfile(trust):
        return
    for path in (server, csr, cert):
        if os.path.exists(path):
            os.remove(path)
    # The stand-in's test CA (stubs/tls/ca.p12) signs the server certificate; its certificate is also res/raw/epos,
    # the one the app pins for its tertiary server.
    ca = os.path.join(base, "stubs", "tls", "ca.p12")
    ca_cert = os.path.join(base, "src", "main", "res", "raw", "epos.crt")
    store = ["-storetype", "PKCS12", "-storepass", "changeit"]
    san = "SAN=" + ",".join("dns:" + h for h in hosts) + ",ip:127.0.0.1"
    for command in (
            ["-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
             "-dname", "CN=" + hosts[0], "-keystore", server, "-keypass", "changeit"] + store,
            ["-certreq", "-alias", "stub", "-keystore", server, "-file", csr] + store,
            ["-gencert", "-alias", "ca", "-keystore", ca, "-infile", csr, "-outfile", cert, "-rfc", "-validity", "3650",
             "-ext", san] + store,
            ["-importcert", "-noprompt", "-alias", "ca", "-file", ca_cert, "-keystore", server] + store,
            ["-importcert", "-noprompt", "-alias", "stub", "-file", cert, "-keystore", server] + store,
            ["-importcert", "-noprompt", "-alias", "ca", "-file", ca_cert, "-keystore", trust] + store):
        subprocess.run(["keytool"] + command, check=True, capture_output=True)


if __name__ == "__main__":
    main()
