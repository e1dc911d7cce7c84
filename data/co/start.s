M/map1.pak
_到村里找老人打听消息,0
6/map1.s
