"""Writes the packs /1 ... /7 into src/main/resources: python3 src/main/packs/make.py"""
import importlib, os, sys

here = os.path.dirname(os.path.abspath(__file__))
sys.path.insert(0, here)
from packs import write_pack

out = os.path.join(here, '..', 'resources')
for n in range(1, 8):
    if os.path.exists(os.path.join(here, 'pack%d.py' % n)):
        write_pack(os.path.join(out, str(n)), importlib.import_module('pack%d' % n).entries())
