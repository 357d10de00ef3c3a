Bueno con los niños
Calma a los nerviosos
Muy atento
Diagnóstico rápido
Diagnóstico cuidadoso
Segunda opinión
Trabaja rápido
Trabaja constante
Ave nocturna
Bueno con los huesos
Yesos rápidos
Manos fuertes
Bueno con los ojos
Bueno con los oídos
Bueno con los dientes
Conoce las alergias
Conoce la piel
Conoce las fiebres
Buen cirujano
Pulso firme
Puntos limpios
Sabe escuchar
Voz tranquila
Convence a todos
Limpio y ordenado
Ahorra material
Cuesta poco
Alegre
Buen compañero
Leal
Aprende rápido
Lee mucho
Le gusta formarse
Manitas
Repara máquinas
Todo funciona
Bueno con las plantas
Bueno con las bebidas
Bueno con los snacks
Conoce casos raros
Conoce los píxeles
Conoce lo retro
Bueno en urgencias
Nunca se asusta
Turnos largos
Bueno con papeles
Recepción rápida
Recuerda caras
Famoso
Genio
Adicto al trabajo
Con suerte
|Fiebre y dolores.
Le gotea la nariz.
¡Ay! Tiene un hueso roto.
No puede andar.
Le duele al tragar.
Una muela muy mala.
Solo oye zumbidos.
Lo ve todo borroso.
Pica y estornuda.
Comió algo en mal estado.
No puede estar derecho.
Se torció el pie.
Un dolor de cabeza terrible.
Granos rojos por todas partes.
Manchas y fiebre.
Estornuda con las flores.
Tocó algo caliente.
No duerme por la noche.
Se preocupa demasiado.
¡Hip! ¡Hip! ¡Hip!
Demasiado tiempo al sol.
No para de estornudar.
Se ríe todo el tiempo.
La piel muestra grandes píxeles.
La nariz brilla de noche.
Demasiada tele.
La cabeza no para de crecer.
Habla como un robot.
Las piernas se doblan como goma.
Nadie puede verle.
Siempre un segundo tarde.
Solo le gustan los juegos viejos.
|-
|ha pillado
|ha contagiado a
|un fuerte resfriado.
|Cuando una sala está llena, los pacientes esperan fuera. Construye más salas.
|Los dos necesitan descansar.
|se ha ido de vacaciones.
|ha vuelto al trabajo.
|han discutido.
|¡se han hecho amigos!
|Sin pareja
|Tiene un caso que tratar.
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|-
|Informe del día
|-
|¡Increíble! ¡Tu hospital ha curado todas las enfermedades!
|Mira el informe del día para ver cómo va tu hospital.
|Ahora no puedes contratar más personal.
|Actitud
|Vago
Tranquilo
Normal
Trabajador
Incansable
|Se hace tarde. También llegan pacientes de noche, deja personal trabajando.
|¡Nuevo premio!
|Primer paciente curado
Diez pacientes curados
Sala de espera llena
Personal feliz
Hospital limpio
Hospital rico
Todas las salas
Mejor médico
Hospital modelo
Hospital legendario
|Enhorabuena,
|Puntos
|Abre Finanzas para ver tus ingresos y gastos de cada día.
|Puntos de hoy
|Aún sin
diagnosticar.
|Nadie puede trabajar en esta sala. ¡Contrata personal primero!
|Nadie de tu personal puede trabajar aún en esta sala.
|¡Buena publicidad!
Fondos +1000
|Las enfermeras cuidan a los pacientes en las plantas. Contrata una cuando construyas una planta.
|Puntuación total
|El personal se cansa. Déjale descansar o bajará su ánimo.
|Progreso:
|Elige a alguien del personal y pulsa 5 para ver su menú.
|Agotado:
Déjale descansar.
|-
|El buen trabajo gana premios. Aquí están todos los premios.
|Nuevo empleado: 
|Abre su ficha para
ver sus habilidades.
|Junta médicos con
enfermeras. Una buena
pareja trabaja más rápido.
|Compañero
|¡Bien hecho! La pareja
trabajará junta.
|Sigue el tutorial. Pulsa la tecla que te pide.
|Forma al personal para subir su nivel. La formación cuesta tiempo y dinero.
|El buen trabajo gana premios. Míralos en el menú Premios.
|El equipo roto hay que repararlo. Un manitas mantiene las máquinas en marcha.
|Buena pareja:
trabajan bien juntos.
¡Mantén unidas las buenas parejas!
|Ese compañero no puede tratar este caso.
El caso es:
Elige a otra persona.
|Alguien del personal se ha jubilado
|El tutorial ha terminado. ¡Suerte con tu hospital!
|Desgastado. Se ha
pedido una reparación.
|Este objeto se está
reparando.
|Desgastado. Alguien
viene a repararlo.
|Desgastado. Nadie está
libre para repararlo.
|Este objeto está en
perfecto estado.
|puntos
|-
|-
|-
|-
|¡Bien! Ya pueden registrarse los pacientes. Ahora necesitan un diagnóstico.
|-
|El técnico maneja las máquinas de diagnóstico. Cada máquina detecta algunas enfermedades.
|-
|Los especialistas trabajan en las salas de tratamiento. Construye una para cada enfermedad.
|-
|Tras el diagnóstico el paciente recibe tratamiento. Los pacientes curados te pagan.
|-
|Vigila el dinero arriba en la pantalla. ¡No gastes más de lo que ganas!
|-
|Nada todavía.
|Aún no hay enfermedades.
|-
|Noticias
|¡Mala publicidad!
Fondos -1000
|Hoy no has ganado ni perdido.
Hoy has perdido dinero.
Hoy has tenido beneficios.
|Ingresos
|Gastos
|Saldo
|Fecha
|Pacientes
|Ánimo
|Curados
|-
|Moral
|Siguiente nivel en:
|Puntos de habilidad
restantes:
|No quedan puntos de habilidad. Cura pacientes para ganar más.
|-
|Ninguno
|¿Entrar en la sala?
|No hay mensajes.
|se han enamorado
|trabajado bien juntos
|salvado una vida
|Ayudando
|-
|-
|Sueldo al año:
|-
|-
|-
|-
|Nadie
|-
|-
|-
|-
|-
|-
|-
|-
|-
|Personal descontento
Mejora su ánimo o se irá.
|Baja
Ha dejado su trabajo.
|Pacientes vistos
|Pacientes perdidos
|Nivel
|-
|Habilidad
Nivel
|-
|Fuera de servicio
|Habilidad
|Esperando
|Básico
Avanzado
Experto
Maestro
|-
|-
|¡Estás en bancarrota! El banco ha cerrado tu hospital.
Más suerte la próxima vez.
|Nadie puede
formar pareja con
esta persona.
|Siguiente nivel
|-
|Diagnóstico
|Tratamiento
|¡Buenos días! El hospital está abierto. Pronto llegarán pacientes.
|Todo hospital necesita un recepcionista. Abre el menú con la tecla derecha y elige Personal.
|Elige Contratar, escoge un recepcionista con las flechas y pulsa 5.
|Hace falta un técnico para la máquina. Contrata uno en el menú Personal.
|Hay pacientes esperando en esta sala. Las salas necesitan personal.
|Usa las flechas para recorrer el hospital. Los pacientes entran por la puerta principal.
|¡Ha llegado un paciente! Los pacientes van primero a recepción.[Si nadie les atiende pronto, se irán a casa.
|Ahora construye una sala de diagnóstico. Elige Construir en el menú y luego una sala vacía.
|-
|En diagnóstico
|En tratamiento
|-
|¡Bienvenido a tu nuevo hospital! Te enseñaré a dirigirlo. Lee cada mensaje hasta el final y pulsa 5.
|-
|-
|¡Tu hospital está en un nuevo nivel! El informe muestra lo que pide el siguiente.
|Has leído todos tus mensajes. Pulsa la tecla derecha para volver al hospital.
|Esta persona tiene un caso:
Elige un compañero para tratarlo.
|Algunos trabajan mejor juntos.
|Paciente
|Esa sala está vacía. Elige una sala con pacientes.
|Cura a muchos pacientes para subir el nivel del hospital. Cada nivel trae salas y equipos nuevos.
|Puntuación final
|Días jugados
|¡No tienes recepcionista! Los pacientes nuevos no pueden registrarse.
|Bonus
|¡Nuevo nivel! Ya hay salas y equipos nuevos.
|Enviado a casa:
|¿Ir a la sala?
|