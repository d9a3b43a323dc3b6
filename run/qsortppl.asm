; Multithreaded quicksort: 8 words in memory; each sort thread partitions
; its range, spawns a thread for each half that has 2+ words, and waits.
; Arguments go to a thread's q5: vector, lo, hi, parent; "done" to parent's q6.
main:   movecl 8,q1
        allocate q1,q2       ; q2 = the vector
        mms q12,q13          ; q12 address, q13 data
        move @q2,q12
        movecl 0,q12
        movecl 5,q13
        movecl 1,q12
        movecl 3,q13
        movecl 2,q12
        movecl 8,q13
        movecl 3,q12
        movecl 1,q13
        movecl 4,q12
        movecl 9,q13
        movecl 5,q12
        movecl 2,q13
        movecl 6,q12
        movecl 7,q13
        movecl 7,q12
        movecl 4,q13
        msync
        spawnc sort,q41      ; sort 0..7
        movecl 5,q51
        mapq q50,q51,q41
        move @q2,q50
        movecl 0,q50
        movecl 7,q50
        procid q52
        move q52,q50
        consume q6           ; wait until sorted
        prints "sorted vector:"
        mml q10,q11          ; q10 address, q11 data
        move @q2,q10
        movecl 0,q1
ploop:  move @q1,q10
        printq q11
        addc q1,1,q1
        sltc @q1,8,q3
        brnz q3,ploop
        halt
; sort thread
sort:   move q5,q1           ; vector
        move q5,q2           ; lo
        move q5,q3           ; hi
        move q5,q4           ; parent
        mml q10,q11
        mms q12,q13
        move @q1,q10
        move @q1,q12
        move @q2,q10
        move q11,q20         ; pivot = v[lo]
        addc @q2,1,q21       ; j = lo+1
        move @q2,q22         ; w = lo: next place for a smaller word
        movecl 0,q40         ; children to wait for
scan:   sgt @q21,@q3,q24
        brnz q24,placed
        move @q21,q10
        move q11,q25         ; v = v[j]
        slt @q25,@q20,q26
        brz q26,big
        move @q22,q12        ; v[w] = v (w <= j: already read)
        move q25,q13
        addc q22,1,q22
        br next
big:    move q25,q30         ; bigger ones wait in q30
next:   addc q21,1,q21
        br scan
placed: consume q21
        move @q22,q12        ; pivot at p = w
        move q20,q13
        addc @q22,1,q27
bigs:   sgt @q27,@q3,q24
        brnz q24,synced
        move @q27,q12
        move q30,q13
        addc q27,1,q27
        br bigs
synced: consume q27
        msync
        sub @q22,@q2,q70     ; left half lo..p-1 if p-lo > 1
        sgtc q70,1,q71
        brz q71,noleft
        spawnc sort,q41
        movecl 5,q51
        mapq q50,q51,q41
        move @q1,q50
        move @q2,q50
        subc @q22,1,q50
        procid q52
        move q52,q50
        addc q40,1,q40
noleft: sub @q3,@q22,q72     ; right half p+1..hi if hi-p > 1
        sgtc q72,1,q73
        brz q73,wait
        spawnc sort,q42
        movecl 5,q54
        mapq q53,q54,q42
        move @q1,q53
        addc @q22,1,q53
        move @q3,q53
        procid q55
        move q55,q53
        addc q40,1,q40
wait:   brz @q40,done
        consume q6
        subc q40,1,q40
        br wait
done:   movecl 6,q61
        mapq q60,q61,q4
        movecl 1,q60         ; tell the parent
        halt
