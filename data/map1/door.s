3/2.map,/tile.png,/fightbg.png
010,22
>d
<mon2,l,17,2
9b1=1,nomon
<mon1,r,4,16
nomon:
I
