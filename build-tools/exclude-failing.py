#!/usr/bin/env python3
"""Developer tool (not run by the build): finds the files of src/main/java that don't compile yet.

Starting from an exclude list, it compiles the app module (Kotlin, then Java), adds every file that has an
error to the list, and repeats until the module compiles. The result is a list for
build-tools/src-excludes.txt. Needs android-deps and the parent pom installed once (`mvn -B install -N`,
`mvn -B install -pl android-deps -DskipTests`).

  python3 build-tools/exclude-failing.py [--start FILE] [--retry GLOB ...] [--out FILE] [--log FILE]

--retry takes files matching GLOB (paths relative to src/main/java) out of the start list first, so that
they are tried again.
"""
import argparse, fnmatch, os, re, subprocess, sys, tempfile

ERR = re.compile(r'^\[ERROR\] (?:file://)?(/\S+?\.(?:kt|java))(?::\[?(\d+)[:,](\d+)\]?)?\s*(.*)$')
MIRROR = '/app/target/src-main/'


def read_list(path):
    head, pats = [], []
    for line in open(path):
        s = line.strip()
        if not s or s.startswith('#'):
            if not pats:
                head.append(line.rstrip('\n'))
            continue
        pats.append(s)
    return head, pats


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--start', default='build-tools/src-excludes.txt')
    ap.add_argument('--retry', nargs='*', default=[])
    ap.add_argument('--out', default='build-tools/src-excludes.txt')
    ap.add_argument('--log', default='target/exclude-failing.log')
    ap.add_argument('--max-rounds', type=int, default=40)
    a = ap.parse_args()
    root = os.getcwd()
    head, pats = read_list(a.start)
    excluded = [p for p in pats if not any(fnmatch.fnmatch(p, g) for g in a.retry)]
    os.makedirs(os.path.dirname(os.path.abspath(a.log)), exist_ok=True)
    log = open(a.log, 'w')
    for rnd in range(1, a.max_rounds + 1):
        with tempfile.NamedTemporaryFile('w', suffix='.txt', delete=False) as t:
            t.write('\n'.join(excluded) + '\n')
        r = subprocess.run(['mvn', '-o', '-B', 'compile', '-pl', 'app', '-Dsrc.excludes.file=' + t.name],
                           cwd=root, capture_output=True, text=True)
        os.unlink(t.name)
        failing, other = {}, []
        lines = r.stdout.splitlines()
        for i, line in enumerate(lines):
            m = ERR.match(line)
            if not m:
                continue
            # javac puts the symbol and location of "cannot find symbol" on the next lines
            detail = [l.strip() for l in lines[i + 1:i + 3] if l.startswith('  symbol') or l.startswith('  location')]
            line = ' | '.join([line] + detail)
            path = m.group(1)
            if MIRROR in path:
                failing.setdefault(path.split(MIRROR, 1)[1], []).append(line)
            else:
                other.append(line)
        print(f'round {rnd}: rc={r.returncode}, {len(failing)} failing files, {len(excluded)} excluded', flush=True)
        log.write(f'=== round {rnd}\n')
        for f, lines in sorted(failing.items()):
            log.write('\n'.join(dict.fromkeys(lines)) + '\n')
        log.write('\n'.join(dict.fromkeys(other)) + '\n')
        log.flush()
        if other:
            print('errors outside src/main/java (fix these first):\n' + '\n'.join(list(dict.fromkeys(other))[:40]))
            return 2
        if r.returncode == 0:
            break
        if not failing:
            print(r.stdout[-4000:])
            return 2
        excluded = sorted(set(excluded) | set(failing))
    else:
        return 2
    with open(a.out, 'w') as o:
        o.write('\n'.join(head + sorted(excluded)) + '\n')
    print(f'{len(excluded)} files excluded -> {a.out}')
    return 0


if __name__ == '__main__':
    sys.exit(main())
