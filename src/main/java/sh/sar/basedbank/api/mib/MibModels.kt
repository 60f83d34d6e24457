package sh.sar.basedbank.api.mib
