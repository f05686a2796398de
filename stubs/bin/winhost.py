"""Shared part of the Windows stand-ins (cmd, cscript, cluster, db2mscs): Windows can't be had here.

A Windows host is a folder, $DSM_WIN_ROOT (drive C: is its C/ folder); its registry is the file
$DSM_WIN_REGISTRY (registry-HOST.txt there), a line "KEY<TAB>VALUE" a value (a key that holds no value yet: "KEY\\<TAB>"),
names compared without regard to case, as Windows does; its failover cluster is described in
$DSM_WIN_ROOT/cluster.txt, a tab-separated line each: CLUSTER name / NODE name state /
GROUP name node state / RESOURCE group name type state [drive] / NETWORK name /
RESTYPE name / DEP resource dependency / PROP resource name=value.
"""
import os
import re

ROOT = os.environ.get("DSM_WIN_ROOT", "/tmp/dsm-windows")
REGISTRY = os.environ.get("DSM_WIN_REGISTRY", ROOT + "/registry-localhost.txt")
CLUSTER = ROOT + "/cluster.txt"


def local(path):
    """The file of this machine that a Windows path names."""
    m = re.match(r'^([A-Za-z]):(.*)$', path)
    if m:
        return ROOT + "/" + m.group(1).upper() + m.group(2).replace("\\", "/")
    return path.replace("\\", "/")


def map_paths(text):
    """Replaces each Windows drive path in a text with the file of this machine it names."""
    return re.sub(r'\b([A-Za-z]):\\([^\s"=,]*)', lambda m: local(m.group(0)), text)


def read_registry():
    values = {}
    if os.path.exists(REGISTRY):
        with open(REGISTRY) as f:
            for line in f:
                if "\t" in line:
                    key, value = line.rstrip("\n").split("\t", 1)
                    values[key] = value
    return values


def get_value(name):
    for key, value in read_registry().items():
        if key.lower() == name.lower():
            return value
    return None


def set_value(name, value):
    values = {k: v for k, v in read_registry().items() if k.lower() != name.lower()}
    values[name] = value
    os.makedirs(os.path.dirname(REGISTRY), exist_ok=True)
    with open(REGISTRY, "w") as f:
        for key, val in values.items():
            f.write(key + "\t" + val + "\n")


def read_cluster():
    if not os.path.exists(CLUSTER):
        return []
    with open(CLUSTER) as f:
        return [line.rstrip("\n").split("\t") for line in f if line.strip()]


def write_cluster(rows):
    with open(CLUSTER, "w") as f:
        for row in rows:
            f.write("\t".join(row) + "\n")


def crlf_print(text):
    """Prints a line as Windows programs do, ended by CR LF."""
    print(text, end="\r\n")
