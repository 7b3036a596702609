#!/usr/bin/env python3
"""Computes which sources under src/main/java and stubs compile together (drop the files with
errors, compile again, until none has any) and rewrites the block of the pom's compiler excludes
between EXCLUDES-BEGIN and EXCLUDES-END. Run from the project's root after adding classes:
    python3 .ci/excludes.py [--dry]
It prints the added files that don't compile yet, and the number of sources built."""
import os, re, subprocess, sys, collections, tempfile
root = os.getcwd()
CP = 'target/excludes-classpath.txt'
os.makedirs('target', exist_ok=True)
if not os.path.exists(CP) or os.path.getmtime(CP) < os.path.getmtime('pom.xml'):
    subprocess.run(['mvn', '-q', '-B', 'dependency:build-classpath', '-Dmdep.outputFile=' + CP], check=True)
cp = open(CP).read().strip()
lombok = [p for p in cp.split(':') if 'lombok' in p]
SKIP = re.compile(r'(\.\d+\.java$)|(\$\d+\.java$)')
def srcs(top):
    out = []
    for d, _, fs in os.walk(top):
        for f in fs:
            if f.endswith('.java') and not SKIP.search(f):
                out.append(os.path.join(d, f))
    return out
allf = srcs('src/main/java') + (srcs('stubs') if os.path.isdir('stubs') else [])
cur = set(allf)
out = tempfile.mkdtemp()
while True:
    with open(out + '/args', 'w') as fh:
        fh.write('\n'.join(sorted(cur)))
    r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '-proc:full' if lombok else '-proc:none', '-Xmaxerrs', '100000', '-d', out + '/cls',
                        '-cp', cp, '-sourcepath', '', '--release', '17', '@' + out + '/args'],
                       capture_output=True, text=True)
    bad = set()
    for line in r.stderr.split('\n'):
        m = re.match(r'^(\S+\.java):\d+: error', line)
        if m:
            bad.add(os.path.relpath(m.group(1), root) if os.path.isabs(m.group(1)) else m.group(1))
    bad &= cur
    if not bad:
        if r.returncode != 0:
            print(r.stderr[-3000:]); sys.exit(1)
        break
    cur -= bad
    print('dropped', len(bad), 'left', len(cur), file=sys.stderr)
excluded = sorted(set(allf) - cur)
first = set(subprocess.run(['git','ls-tree','-r','--name-only',subprocess.run(['git','rev-list','--max-parents=0','HEAD'],capture_output=True,text=True).stdout.split()[-1]],capture_output=True,text=True).stdout.split())
for p in excluded:
    if p not in first:
        print('NEW FILE EXCLUDED (does not compile):', p)
print('compiled', len(cur), 'excluded', len(excluded))
if '--dry' in sys.argv:
    sys.exit(0)
# collapse: a directory (and its subtree) all excluded -> dir/**
def rel(p):
    return p.split('/', 3)[3] if p.startswith('src/main/java/') else p[len('stubs/'):]
ex = set(rel(p) for p in excluded)
kept = set(rel(p) for p in cur)
dirs_with_kept = set()
for k in kept:
    d = os.path.dirname(k)
    while d:
        dirs_with_kept.add(d); d = os.path.dirname(d)
lines = set()
for e in ex:
    d = os.path.dirname(e); best = None
    while d:
        if d not in dirs_with_kept:
            best = d
        d = os.path.dirname(d)
    lines.add(best + '/**' if best else e)
pom = open('pom.xml').read()
block = '\n'.join('                  <exclude>%s</exclude>' % l for l in sorted(lines))
pom = re.sub(r'(<!-- EXCLUDES-BEGIN -->\n).*?(\s*<!-- EXCLUDES-END -->)', lambda m: m.group(1) + block + m.group(2), pom, flags=re.S)
open('pom.xml', 'w').write(pom)
